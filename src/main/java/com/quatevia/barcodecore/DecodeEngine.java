/*
 * Wraps the remote IBarcodeService, which BaseEngine binds using this class's action string.
 * Almost every method checks that the service is connected, makes one AIDL call, logs and swallows
 * a RemoteException, and returns a sentinel: false, -1 or null. Several scan options are exposed
 * as pairs of read and write methods, where a value of 1 reads as on and writes send 1 or 0.
 * startEngine opens the camera and stopEngine releases it, and mEngineStarted records the outcome.
 * decode, scan and stopScan check only mService and also swallow any other exception.
 */
package com.quatevia.barcodecore;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Map;

final public class DecodeEngine extends BaseEngine<IBarcodeService> {

    private static final String TAG="DecodeEngine";
    /**
     * Set only after openCamera returns without error and cleared after releaseCamera does. A
     * disconnect leaves it untouched, but isEngineStarted also requires isEngineReady.
     */
    private boolean mEngineStarted = false;
    private static final String SERVICE_ACTION="com.quatevia.barcodecore.IBarcodeService";

    
    public boolean isEngineStarted()  {
        return isEngineReady() && mEngineStarted;
    }

    
	public boolean aimerOn() {
		if (!mServiceDisconnected && mService != null) {
			try {
				// Only exactly 1 counts as on. Values such as 0 or -1, an unavailable service and
				// a RemoteException all give false, so false cannot distinguish off from failure.
				if(mService.getScanOption(ScanOptionType.Aimer.getVal())==1){
					return true;
				}
			} catch (RemoteException ex) {
				Log.e(TAG, "get aimerOn failed", ex);
			}
		} else {
			Log.e(TAG, "aimerOn()-Service is not available");
		}
		
		return false;
	}

	/**
	 * Checks only mService, not mServiceDisconnected. Returns null when unbound, on any exception,
	 * or when the service itself returns null.
	 */
	public Symbology decode(byte[] data, int format, int posind) {
        Symbology symbology = null;
        // Used as the log message for exceptions other than RemoteException; the RemoteException
        // branch replaces it before logging.
        String errMsg = "decode unknown error";
        try {
            if (mService != null) {
                // Wall-clock times around the call give the logged duration: readings of 1000 and
                // 1042 log "decode takes:42ms".
                long t1 = System.currentTimeMillis();
                symbology = mService.decode(data, format, posind);
                long t2 = System.currentTimeMillis();
				Log.i(TAG, String.format("decode takes:%dms", t2 - t1));
            } else {
                Log.i(TAG, "BarcodeService is not bound when decode.");
            }
        } catch (final RemoteException ex) {
            errMsg = "decode remote error";
            Log.e(TAG, errMsg, ex);
        } catch (final Exception ex) {
			Log.e(TAG, errMsg, ex);
        }
        return symbology;
    }

    public SymbologySettingData[] getAllSymbologySettings() {
        if (!mServiceDisconnected && mService != null) {
            try {
                return mService.getAllSymbologySettings();
            } catch (RemoteException ex) {
                Log.e(TAG, "getAllSymbologySettings failed", ex);
            }
        } else {
            Log.e(TAG, "getAllSymbologySettings - Service is not available");
        }
        // Reached when the service is unavailable or the remote call failed, so callers must
        // handle null.
        return null;
    }

   
    public boolean getIsDiagMode() {
		if (!mServiceDisconnected && mService != null) {
            try {
				if(mService.getScanOption(ScanOptionType.DiagMode.getVal())==1){
					return true;
				}
            } catch (RemoteException ex) {
                Log.e(TAG, "get isDiagMode failed", ex);
            }
        } else {
            Log.e(TAG, "get isDiagMode-Service is not available");
        }
		return false;
    }

	public int getScanOption(ScanOptionType type){
		 if (!mServiceDisconnected && mService != null) {
             try {
            	 return mService.getScanOption(type.getVal());
             } catch (RemoteException ex) {
                 Log.e(TAG, "getScanOption failed", ex);
             }
         } else {
             Log.e(TAG, "getScanOption-Service is not available");
         }
		 // -1 marks an unavailable service or a failed call; otherwise the service's value is
		 // returned unchanged.
		 return -1;	
	}
	
	public Map<Integer, String> getScanOptionExt(ScanOptionType type){
		 if (!mServiceDisconnected && mService != null) {
             try {
            	 return mService.getScanOptionExt(type.getVal());
             } catch (RemoteException ex) {
                 Log.e(TAG, "getScanOptionExt failed", ex);
             }
         } else {
             Log.e(TAG, "getScanOptionExt-Service is not available");
         }
		 return null;
	}
    public int getSymbologySetting(String name, int type) {
        if (!mServiceDisconnected && mService != null) {
            try {
                return mService.getSymbologySetting(name, type);
            } catch (RemoteException ex) {
                Log.e(TAG, "getSymbologySetting failed", ex);
            }
        } else {
            Log.e(TAG, "getSymbologySetting - Service is not available");
        }
        return -1;
    }

    public boolean setAimerOn(boolean aimerOn) {
		if (!mServiceDisconnected && mService != null) {
			try {
				// Passes null for the extra-values map. True means only that no RemoteException
				// occurred, not that the service accepted the value.
				mService.setScanOption(ScanOptionType.Aimer.getVal(), aimerOn ? 1 : 0, null);
				return true;
			} catch (RemoteException ex) {
				Log.e(TAG, "setAimerOn failed", ex);
			}
		} else {
			Log.e(TAG, "setAimerOn-Service is not available");
		}
		return false;
    }

    public boolean setIsDiagMode(boolean diagMode) {
        if (!mServiceDisconnected && mService != null) {
            try {
				mService.setScanOption(ScanOptionType.DiagMode.getVal(), diagMode ? 1 : 0, null);
				return true;
            } catch (RemoteException ex) {
                Log.e(TAG, "set setIsDiagMode failed", ex);
            }
        } else {
            Log.e(TAG, "set setIsDiagMode-Service is not available");
        }
		return false;
    }
	
	public boolean setScanOption(ScanOptionType type, int value, Map<Integer, String> extValues){
		if (!mServiceDisconnected && mService != null) {
			 try {
				 mService.setScanOption(type.getVal(), value, extValues);
				 return true;
			 } catch (RemoteException ex) {
				 Log.e(TAG, "setScanOption failed", ex);
			 }
		 } else {
			 Log.e(TAG, "setScanOption-Service is not available");
		 }
		return false;
	}
    public boolean setSymbologySetting(String sym, int settingType, int settingValue) {
        if (!mServiceDisconnected && mService != null) {
            try {
                // Unlike the other setters, this returns the service's own boolean result.
                return mService.setSymbologySetting(sym, settingType, settingValue);
            } catch (RemoteException ex) {
                Log.e(TAG, "setSymbologySetting failed", ex);
            }
        } else {
            Log.e(TAG, "setSymbologySetting - Service is not available");
        }
        return false;
    }

    
    public boolean startEngine(int camId) {
        // Locks on this, so concurrent startEngine calls open the camera one at a time; stopEngine
        // does not take this lock.
        synchronized (this) {
            boolean result = false;
            if (!mServiceDisconnected && mService != null) {
                try {
                    mService.openCamera(camId);
                    result = true;
                    // Set only after openCamera returns. A RemoteException leaves result false and
                    // leaves this flag at its previous value.
                    mEngineStarted = true;
                } catch (RemoteException ex) {
                    Log.e(TAG, "open camera failed", ex);
                }
            } else {
                Log.e(TAG, "Service is not available when start engine");
            }

            return result;
        }
    }

    public boolean stopEngine() {
		boolean result = false;
		// Like startEngine, this also requires mService to be non-null.
		if (!mServiceDisconnected && mService != null) {
			try {
				mService.releaseCamera();
				result = true;
				// Cleared only on a successful release; after a RemoteException the flag keeps its
				// previous value.
				mEngineStarted = false;
			} catch (RemoteException ex) {
				Log.e(TAG, "release camera failed", ex);
			}
		} else {
			Log.e(TAG, "Service is not available when stop engine");
		}
		return result;
    }

    /**
     * Failures are only logged, so the caller gets no sign of whether scanning stopped.
     */
    public void stopScan() {
        String errMsg = "stopScan unknown error";
        try {
            if (mService != null) {
                long t1 = System.currentTimeMillis();
                mService.stopScan();
                long t2 = System.currentTimeMillis();
                Log.i(TAG, String.format("stopScan takes:%dms", t2-t1));
            } else {
                Log.i(TAG, "BarcodeService is not bound when stopScan.");
            }
        } catch (final RemoteException ex) {
            errMsg = "stopScan remote error";
            Log.e(TAG, errMsg, ex);
        } catch (final Exception ex) {
			Log.e(TAG, errMsg, ex);
        }
        return;
    }

    public Symbology scan() {
        Symbology symbology = null;
        String errMsg = "scan unknown error";
        try {
            if (mService != null) {
                long t1 = System.currentTimeMillis();
                symbology = mService.scan();
                long t2 = System.currentTimeMillis();
                // Logs the result's getData() value with the elapsed milliseconds, for example
                // "ABC123 scaned, Timespan:35".
                if(symbology!=null){
					Log.i(TAG, String.format("%s scaned, Timespan:%d", symbology.getData(), t2-t1));
                }else {
                    Log.i(TAG, "No symbology scanned");
                }
            } else {
                Log.i(TAG, "BarcodeService is not bound.");
            }
        } catch (final RemoteException ex) {
            errMsg = "scan remote error";
            Log.e(TAG, errMsg, ex);
        } catch (final Exception ex) {
			// A non-remote exception raised after the service returned, such as in the logging
			// above, still returns the symbology already obtained.
			Log.e(TAG, errMsg, ex);
            return symbology;
        }

        return symbology;
    }

    public DecodeEngine(Context context,OnEngineStatusChangeListener listener) {
		// Construction does not bind; initialize() must run and Connected must arrive before the
		// remote calls succeed.
		super(context,listener);
    }

	/**
	 * This no-argument form reads the AE option; the boolean overload of the same name writes it.
	 */
	public boolean needControlAE(){
		if (!mServiceDisconnected && mService != null) {
			try {
				if(mService.getScanOption(ScanOptionType.AE.getVal())==1){
					return true;
				}
			} catch (RemoteException ex) {
				Log.e(TAG, "get needControlAEfailed", ex);
			}
		} else {
			Log.e(TAG, "get needControlAE-Service is not available");
		}
		return false;
	}
	
	public boolean needTorch(){
		if (!mServiceDisconnected && mService != null) {
			try {
				if(mService.getScanOption(ScanOptionType.Torch.getVal())==1){
					return true;
				}
			} catch (RemoteException ex) {
				Log.e(TAG, "get needTorch failed", ex);
			}
		} else {
			Log.e(TAG, "get needTorch-Service is not available");
		}
		return false;
	}

	/**
	 * Writes 1 or 0 for the AE option with no extra values, and returns true unless the service is
	 * unavailable or the call throws.
	 */
	public boolean needControlAE(boolean needControlAE){
		if (!mServiceDisconnected && mService != null) {
			try {
				mService.setScanOption(ScanOptionType.AE.getVal(), needControlAE ? 1 : 0, null);
				return true;
			} catch (RemoteException ex) {
				Log.e(TAG, "set needControlAE failed", ex);
			}
		} else {
			Log.e(TAG, "set needControlAE-Service is not available");
		}
		
		return false;
	}
	
	public boolean needTorch(boolean needTorch){
		if (!mServiceDisconnected && mService != null) {
			try {
				mService.setScanOption(ScanOptionType.Torch.getVal(), needTorch ? 1 : 0, null);
				return true;
			} catch (RemoteException ex) {
				Log.e(TAG, "set needTorch failed", ex);
			}
		} else {
			Log.e(TAG, "set needTorch-Service is not available");
		}
		
		return false;
	}
	@Override
	public String getServiceAction() {
		return SERVICE_ACTION;
	}


	@Override
	public IBarcodeService binderAsInterface(IBinder iBinder) {
		// Stub.asInterface returns the local object when the binder lives in this process and a
		// proxy otherwise; it returns null for a null binder.
		return IBarcodeService.Stub.asInterface(iBinder);
	}
}
