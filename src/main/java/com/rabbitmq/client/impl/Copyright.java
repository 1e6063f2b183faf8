package com.rabbitmq.client.impl;

/**
 * Holds the library's notice and license text as package-private constants.
 */
final class Copyright {

    static final String COPYRIGHT = "Copyright (c) 2007-2020 VMware, Inc. or its affiliates.";
    static final String LICENSE = "Licensed under the MPL. See https://www.rabbitmq.com/";
}
