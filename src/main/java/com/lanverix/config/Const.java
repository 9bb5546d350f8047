package com.lanverix.config;

public class Const {

    /** Codes reported to the login callback; ACCOUNT_STOP and LOGIN_FALIED are server statuses. */
    public enum ERROR_CODE {
        INIT_FALIED(1001), EXIT_APP(1002), ACCOUNT_STOP(209), LOGIN_FALIED(550);

        public final int value;

        ERROR_CODE(int value) {
            this.value = value;
        }
    }

    /** Codes reported to the pay callback; REQUEST_FAILED is the server's "not paid yet" status. */
    public enum PAY_ERROR_CODE {
        LOGIN_FALIED("1"), CANCEL("2"), ALI_PAY_FAILED("3"), DONT_KNOW("4"), REQUEST_FAILED("202");

        public final String value;

        PAY_ERROR_CODE(String value) {
            this.value = value;
        }
    }

    /** Pay way ids as the server lists them. */
    public enum PAY_WAY {
        ALI_PAY(1), WEIXIN_PAY(2), YINLIAN_PAY(3), PLATMONEY_PAY(4);

        public final int value;

        PAY_WAY(int value) {
            this.value = value;
        }
    }
}
