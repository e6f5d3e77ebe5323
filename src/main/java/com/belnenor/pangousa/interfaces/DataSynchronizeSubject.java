/*
 * Contract for a source that keeps registered DataSynchronizeObserver instances and hands each
 * ProgressUpdate to them through notifyObservers.
 */
package com.belnenor.pangousa.interfaces;

import com.belnenor.pangousa.models.ProgressUpdate;

public interface DataSynchronizeSubject
{
  public void registerDataSynchronizeObserver( DataSynchronizeObserver observer );

  public void removeDataSynchronizeObserver( DataSynchronizeObserver observer );

  public void notifyObservers( ProgressUpdate update );
}
