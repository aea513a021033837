/*
 * A plain holder of strings that Util.parseQRCodeData fills and MainActivity reads, both to show
 * the code and to burn it.
 */
package com.vallelin.safeidburner;

/**
 * The values of an otpauth://totp/ code, as Util.parseQRCodeData sets them. A value missing from
 * the code stays null.
 */
public class QrCodeInfo {
    /**
     * The label's part before the colon, e.g. "Example" from "Example:alice%40example.com"; null
     * when the label has no colon.
     */
    private String account;
    /**
     * The label after the colon, percent-decoded, or the whole label when there is no colon.
     */
    private String userName;
    /**
     * The Base32 secret decoded to lowercase hex, the form burnSeed takes.
     */
    private String hexSeed;
    /**
     * Kept as text; "" for a code with "period=", which MainActivity treats like null as 30 s.
     */
    private String period;
    private String digits;
    private String algorithm;
    private String issuer;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getHexSeed() {
        return hexSeed;
    }

    public void setHexSeed(String hexSeed) {
        this.hexSeed = hexSeed;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getDigits() {
        return digits;
    }

    public void setDigits(String digits) {
        this.digits = digits;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }
}
