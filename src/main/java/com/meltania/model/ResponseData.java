/*
 * The decoded content of one pushed frame: the quotations it carried, empty when it had none.
 */
package com.meltania.model;

public class ResponseData {
    private Quotation[] quotation;

    public Quotation[] getQuotation() {
        return quotation;
    }

    public void setQuotation(Quotation[] quotation) {
        this.quotation = quotation;
    }
}
