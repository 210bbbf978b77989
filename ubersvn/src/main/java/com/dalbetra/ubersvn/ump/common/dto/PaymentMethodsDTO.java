/*
 * Holds a list of PaymentMethodDTO entries as one serializable object; the list starts empty and
 * the getter hands back the same list instance, not a copy.
 */
package com.dalbetra.ubersvn.ump.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PaymentMethodsDTO implements Serializable, UmpDTO {

    private static final long serialVersionUID = -2142464040234787727L;

    private List<PaymentMethodDTO> pms = new ArrayList<PaymentMethodDTO>();

    public void setPms(List<PaymentMethodDTO> pms) {
        this.pms = pms;
    }

    public List<PaymentMethodDTO> getPms() {
        return this.pms;
    }

}
