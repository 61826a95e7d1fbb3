/*
 * Gives access to one lazily created PBOCEngineImpl, while init separately prepares
 * PBOCParameterManager with a Context.
 */
package com.landicorp.pbocengine;

import android.content.Context;

import com.landicorp.pbocengine.pboc.PBOCEngineImpl;
import com.landicorp.pbocengine.parameter.PBOCParameterManager;

public class PBOCFactory {

    private static volatile PBOCEngine sEngine = null;

    public static void init(Context context) {
        PBOCParameterManager.me().init(context);
    }

    public static PBOCEngine getDefault() {
        if (sEngine == null) {
            synchronized (PBOCFactory.class) {
                // The second null check inside the lock stops two racing threads from both
                // constructing an engine, and volatile makes the published engine visible to other
                // threads.
                if (sEngine == null) {
                    sEngine = new PBOCEngineImpl();
                }
            }
        }
        return sEngine;
    }

}
