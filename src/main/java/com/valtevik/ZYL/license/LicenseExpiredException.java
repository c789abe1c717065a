package com.valtevik.ZYL.license;

import java.util.Date;

/**
 * Licenta a expirat.
 * Exceptia indica si daca a expirat o licenta de tip subscriptie.
 */
public class LicenseExpiredException extends LicenseBaseException {
  /** 
   * true subscriptia s-a terminat 
   * false licenta a expirat. 
   */
  private final boolean subscription;
  /** 
   * Data cand s-a terminat subscriptia sau a expirat licenta
   *
   */
  private Date expireDate;

  /**
   * Constructor.
   * 
   * @param message The message.
   * @param subscription <code>true</code> if a subscription license expired, 
   * <code>false</code> otherwise.
   * @param expireDate The expiration date.
   */
  public LicenseExpiredException(String message, boolean subscription, Date expireDate) {
    super(message);
    // Comes from isSubscription, so false covers every non-subscription type that passed its
    // expiry.
    this.subscription = subscription;
    // Stored by reference, not copied; the caller's Date and this field are one object.
    this.expireDate = expireDate;
  }
  
  /**
   * @return <code>true</code> if this is a subscription ending, <code>false</code> otherwise
   */
  public boolean getSubscription() {
    return subscription;
  }
  
  /**
   * @return The expiration date.
   */
  public Date getExpireDate() {
    return expireDate;
  }
}
