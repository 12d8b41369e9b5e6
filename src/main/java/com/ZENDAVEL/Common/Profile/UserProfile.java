/*
 * Wraps one Android SharedPreferences store. A successful open binds the store by name and mode,
 * and close unbinds it. The typed getters and setters read and write values through it. Until open
 * succeeds, every getter returns its default and every setter returns false. The three-argument
 * overloads build a key from an app name and a key name, then hand it to the two-argument
 * overloads, which do the real work. Each setter and reset commits its own editor, so every write
 * is issued as a separate commit.
 */
package com.ZENDAVEL.Common.Profile;

import android.content.Context;
import android.content.SharedPreferences;

public class UserProfile {
	
	/**
	 * The mode values are taken from Context and are meant to be passed as the mode argument of
	 * open.
	 */
	public static int MODE_PRIVATE 			= Context.MODE_PRIVATE;
	public static int MODE_SHARE_READ_ONLY	= Context.MODE_WORLD_READABLE;
	public static int MODE_PUBLIC 			= Context.MODE_WORLD_WRITEABLE;
	
	/**
	 * Stays null while closed, and every accessor checks it before touching the store.
	 */
	private SharedPreferences mProfile = null;
	
	/**
	 * Each call returns a new editor, so a change must be committed on the same editor it was made
	 * on. Returns null while closed.
	 */
	private SharedPreferences.Editor getProfileEditor() {
		if (mProfile == null) {
			return null;
		}
		
		return mProfile.edit();
	}
	
	/**
	 * Joins the names as appName@keyName, so "game" and "score" give "game@score". An empty
	 * keyName gives "game@".
	 */
	private String combineAppAndKeyName(String appName, String keyName) {
		String resultKeyName = null;

		if (appName != null && appName.length() > 0) {
			resultKeyName = appName;
		}
        
        resultKeyName += "@";
        if (keyName != null && keyName.length() > 0) {
        	resultKeyName += keyName;
        }
        
        return resultKeyName;
	}
	
	/**
	 * A new profile starts unbound, and open must succeed before any value is stored.
	 */
	public UserProfile() {
		close();
	}
		
    /**
     * Returns false for a null context or an empty name, and in that case any store that was
     * already bound stays in place.
     */
    public boolean open(Context context, String name, int mode) {
		boolean ret = false;
		
		if (context != null && name != null && name.length() != 0) {
			mProfile = context.getSharedPreferences(name, mode);
			if (mProfile != null) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	public void close() {
		mProfile = null;
	}
	
	/**
	 * Removes every key in the bound store and returns commit's result. Returns false when nothing
	 * is open.
	 */
	public boolean reset() {
		boolean ret = false;
		
		SharedPreferences.Editor editor = getProfileEditor();
        if (editor == null) {
        	ret = false;
        } else {
        	editor.clear();
        	ret = editor.commit();
        }

		return ret;
	}
	
	public boolean getBoolean(String appName, String keyName, boolean defValue) {
		boolean ret = false;
		String key = combineAppAndKeyName(appName, keyName);
		ret = getBoolean(key, defValue);
		return ret;
	}
	
	public boolean setBoolean(String appName, String keyName, boolean value) {
		boolean ret = false;
		String key = combineAppAndKeyName(appName, keyName);
		ret = setBoolean(key, value);
		return ret;
	}
	
	/**
	 * Returns defValue when closed, when the key is empty, or when the key is not present.
	 */
	public boolean getBoolean(String key, boolean defValue) {
		boolean ret = defValue;
        
        if (mProfile == null || key == null || key.length() == 0) {
        	ret = defValue;
        } else {
        	ret = mProfile.getBoolean(key, defValue);
        }

		return ret;
	}
	
	/**
	 * Returns true once the value has been put and commit called. Commit's own result is not
	 * passed back, unlike in reset.
	 */
	public boolean setBoolean(String key, boolean value) {
		boolean ret = false;
        
        if (mProfile == null || key == null || key.length() == 0) {
        	ret = false;
        } else {
            SharedPreferences.Editor editor = getProfileEditor();
            if (editor == null) {
            	ret = false;
            } else {
            	editor.putBoolean(key, value);
            	editor.commit();
            	ret = true;
            }
        }

		return ret;
	}

	public int getInt(String appName, String keyName, int defValue) {
		int ret = 0;
		String key = combineAppAndKeyName(appName, keyName);
		ret = getInt(key, defValue);		
		return ret;
	}
	
	public boolean setInt(String appName, String keyName, int value) {
		boolean ret = false;
		String key = combineAppAndKeyName(appName, keyName);
		ret = setInt(key, value);
		return ret;
	}
	
	/**
	 * Follows the same default rules as getBoolean.
	 */
	public int getInt(String key, int defValue) {
		int ret = defValue;
		
        if (mProfile == null || key == null || key.length() == 0) {
        	ret = defValue;
        } else {
        	ret = mProfile.getInt(key, defValue);
        }

		return ret;
	}
	
	/**
	 * Follows the same rules and return value as setBoolean.
	 */
	public boolean setInt(String key, int value) {
		boolean ret = false;
        
        if (mProfile == null || key == null || key.length() == 0) {
        	ret = false;
        } else {
            SharedPreferences.Editor editor = getProfileEditor();
            if (editor == null) {
            	ret = false;
            } else {
            	editor.putInt(key, value);
            	editor.commit();
            	ret = true;
            }
        }

		return ret;
	}	
	
	public long getLong(String appName, String keyName, long defValue) {
		long ret = 0;
		String key = combineAppAndKeyName(appName, keyName);
		ret = getLong(key, defValue);		
		return ret;
	}
	
	public boolean setLong(String appName, String keyName, long value) {
		boolean ret = false;
		String key = combineAppAndKeyName(appName, keyName);
		ret = setLong(key, value);
		return ret;
	}
	
	/**
	 * Follows the same default rules as getBoolean.
	 */
	public long getLong(String key, long defValue) {
		long ret = defValue;
		
        if (mProfile == null || key == null || key.length() == 0) {
        	ret = defValue;
        } else {
        	ret = mProfile.getLong(key, defValue);
        }

		return ret;
	}
	
	/**
	 * Follows the same rules and return value as setBoolean.
	 */
	public boolean setLong(String key, long value) {
		boolean ret = false;
        
        if (mProfile == null || key == null || key.length() == 0) {
        	ret = false;
        } else {
            SharedPreferences.Editor editor = getProfileEditor();
            if (editor == null) {
            	ret = false;
            } else {
            	editor.putLong(key, value);
            	editor.commit();
            	ret = true;
            }
        }

		return ret;
	}	
	
	public String getString(String appName, String keyName, String defValue) {
		String ret = new String();
		String key = combineAppAndKeyName(appName, keyName);
		ret = getString(key, defValue);
		return ret;
	}
	
	public boolean setString(String appName, String keyName, String value) {
		boolean ret = false;
		String key = combineAppAndKeyName(appName, keyName);
		ret = setString(key, value);
		return ret;
	}
	
	/**
	 * Returns defValue when closed, when the key is empty, or when the key is absent, so a null
	 * default can come back as null.
	 */
	public String getString(String key, String defValue) {
		String ret = defValue;
		
        if (mProfile == null || key == null || key.length() == 0) {
        	ret = defValue;
        } else {
        	ret = mProfile.getString(key, defValue);
        }

		return ret;
	}
	
	/**
	 * Follows the same rules and return value as setBoolean.
	 */
	public boolean setString(String key, String value) {
		boolean ret = false;
        
        if (mProfile == null || key == null || key.length() == 0) {
        	ret = false;
        } else {
            SharedPreferences.Editor editor = getProfileEditor();
            if (editor == null) {
            	ret = false;
            } else {
            	editor.putString(key, value);
            	editor.commit();
            	ret = true;
            }
        }

		return ret;
	}	
}
