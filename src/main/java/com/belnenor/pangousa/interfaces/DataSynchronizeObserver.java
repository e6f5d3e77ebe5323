/*
 * Callback that receives a ProgressUpdate through onUpdate whenever a subject notifies it.
 */
package com.belnenor.pangousa.interfaces;

import com.belnenor.pangousa.models.ProgressUpdate;

public interface DataSynchronizeObserver
{
  public void onUpdate( ProgressUpdate progressUpdate );
}
