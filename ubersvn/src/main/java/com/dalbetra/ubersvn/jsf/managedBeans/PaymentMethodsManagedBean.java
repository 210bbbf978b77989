/*
 * Loads the current user's payment methods from PaymentMethodService once, when the view-scoped
 * bean is created, and serves that list to the view.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.PaymentMethodService;
import com.dalbetra.ubersvn.dao.PaymentMethodDAO;

import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "paymentMethodsManagedBean")
@ViewScoped
public class PaymentMethodsManagedBean extends BasePage
{
  List<PaymentMethodDAO> paymentMethods = null;

  private static final long serialVersionUID = -5863632566323507422L;

  public PaymentMethodsManagedBean()
  {
    // Loaded once per view; later requests in the same view reuse the list unless
    // setPaymentMethods replaces it.
    loadPaymentMethods();
  }

  /**
   * Load the current user's payment methods
   */
  private void loadPaymentMethods()
  {
    paymentMethods = PaymentMethodService.getPaymentMethods(getCurrentUser());
  }

  public List<PaymentMethodDAO> getPaymentMethods()
  {
    return paymentMethods;
  }

  public void setPaymentMethods(List<PaymentMethodDAO> paymentMethods)
  {
    this.paymentMethods = paymentMethods;
  }

}
