/*
 * Callback contract with four events: two Facebook registration or login attempts, and the
 * selection of a CarStatus vehicle or a DriverInformation driver.
 */
package com.belnenor.pangousa.interfaces;

import com.belnenor.pangousa.models.CarStatus;
import com.belnenor.pangousa.models.DriverInformation;

public interface PangoGlobalEventListener
{
  public void onAttemptRegisterFacebook();

  public void onAttemptLoginFacebook();

  public void onVehicleSelected( CarStatus car );

  public void onDriverSelected( DriverInformation driver );
}
