/*
 * Stand-in for China Telecom's billing SDK listener (cn.egame.terminal.paysdk.EgamePayListener).
 * The billing service is not rebuilt; see EgamePay.
 */
package cn.egame.terminal.paysdk;

public interface EgamePayListener {
    void paySuccess(String payCode);

    void payFailed(String payCode, int errorCode);

    void payCancel(String payCode);
}
