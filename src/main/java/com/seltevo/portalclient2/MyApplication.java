/*
 * Android application object that logs once when created and keeps one map of named values,
 * reachable through the public field or its getter as the same instance.
 */
package com.seltevo.portalclient2;

import android.app.Application;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application {
	protected final transient Logger logger = LoggerFactory.getLogger(MyApplication.class);
	
	 /**
	  * Keys are unique in a HashMap, so a later put under the same name replaces the earlier
	  * value.
	  */
	 public Map<String, Object> myData = new HashMap<String, Object>();
	 
	 public Map<String, Object> getMyData() {
	        return myData;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        logger.info("创建application");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
