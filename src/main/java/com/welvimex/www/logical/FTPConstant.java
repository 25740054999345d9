/*
 * Holds the order states reported to the payment server, and the store platforms, each with a name
 * string and a numeric code.
 */
package com.welvimex.www.logical;

public class FTPConstant {
    /**
     * Order states reported to the payment server.
     */
    public enum PayStatus {
        finish, fail, cancel
    }

    public enum PlatformName {
        Google("google", 1);

        private final String name;
        private final int code;

        PlatformName(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public int getCode() {
            return code;
        }
    }
}
