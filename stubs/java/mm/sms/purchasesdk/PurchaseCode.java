/*
 * Stand-in for China Mobile's SMS billing SDK result codes (mm.sms.purchasesdk.PurchaseCode):
 * the codes the SMSPurchase stand-in reports, each with a description and a reason.
 */
package mm.sms.purchasesdk;

public class PurchaseCode {
    public static final int INIT_OK = 1000;
    public static final int ORDER_OK = 1001;
    public static final int INIT_NEED_ACTIVATION = 1110;
    public static final int ORDER_UNCONFIRMED = 1214;
    public static final int ORDER_NOT_PAID = 1401;

    public static String getDescription(int code) {
        switch (code) {
        case INIT_OK: return "init ok";
        case ORDER_OK: return "order ok";
        case INIT_NEED_ACTIVATION: return "init failed";
        case ORDER_UNCONFIRMED: return "order sent";
        case ORDER_NOT_PAID: return "order failed";
        default: return "unknown code " + code;
        }
    }

    public static String getReason(int code) {
        switch (code) {
        case INIT_OK: return "billing is ready";
        case ORDER_OK: return "the order was paid";
        case INIT_NEED_ACTIVATION: return "the app must be activated once";
        case ORDER_UNCONFIRMED: return "the order SMS was sent, no confirmation yet";
        case ORDER_NOT_PAID: return "no billing service here; the order was not paid";
        default: return "unknown";
        }
    }
}
