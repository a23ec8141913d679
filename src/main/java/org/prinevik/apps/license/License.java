package org.prinevik.apps.license;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * An enterprise or app licence: who it is for, its type and amount, and the system key it is bound
 * to (signature).
 */
public class License implements Serializable {

    private String subject;
    private String type;
    private Integer amount;
    private String holder;
    private String info;
    private String signature;
    private Date expiry;

    /**
     * True when the type holds the word, e.g. "CLUSTER_APP" is both "CLUSTER" and "APP".
     */
    public boolean isLicenseType(String word) {
        return type != null && Arrays.asList(type.split("_")).contains(word);
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public String getHolder() {
        return holder;
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public Date getExpiry() {
        return expiry;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }
}
