/*
 * Finds skins as installed packages whose names extend this app's package name, persists the
 * chosen skin in SharedPreferences as a Base64-encoded Java-serialized SkinInfo, and supplies a
 * package Context for it. The constructor scans packages in a background AsyncTask. Until
 * onPostExecute runs, getSkins returns the empty initial list and the selected skin is null, so
 * getSkinContext returns null. saveSkin and readSkin share the preferences file named by
 * getLocalClassName and the KEY entry.
 */
package com.valteza.comm.skin.imp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Base64;

import com.valteza.comm.skin.SkinManager;
import com.valteza.comm.util.IO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SimpleSkinManager extends SkinManager {

	List<SkinInfo> skinInfos = new ArrayList<SkinInfo>();
	Context context;
	SkinInfo skinInfo;

	public SimpleSkinManager(Context context) {
		this.context = context;
		new AsyncTask<Void, Void, List<SkinInfo>>() {
			@Override
			protected List<SkinInfo> doInBackground(Void... params) {
				List<SkinInfo> skinInfos = new ArrayList<SkinInfo>();
				String currentPackageName = SimpleSkinManager.this.context
						.getApplicationInfo().packageName;
				List<ApplicationInfo> applicationInfos = SimpleSkinManager.this.context
						.getPackageManager().getInstalledApplications(
								PackageManager.GET_META_DATA);
				for (ApplicationInfo applicationInfo : applicationInfos) {
					// With app package com.valteza, a package such as com.valteza.blue qualifies,
					// while com.valteza itself is excluded by the equals check.
					if (applicationInfo.packageName
							.startsWith(currentPackageName)
							&& !applicationInfo.packageName
									.equals(currentPackageName)) {
						SkinInfo skinInfo = new SkinInfo();
						skinInfo.name = applicationInfo.packageName;
						skinInfos.add(skinInfo);
					}
				}
				return skinInfos;
			}

			@Override
			protected void onPostExecute(List<SkinInfo> result) {
				// Runs on the main thread. The saved skin is restored only here, so skinInfo stays
				// null until the scan finishes.
				skinInfos = result;
				skinInfo = readSkin();
			};
		}.execute();
	}

	@Override
	public List<SkinInfo> getSkins() {
		return skinInfos;
	}

	@Override
	public boolean setSkin(SkinInfo skinInfo) {
		// Returns true only when the selection changes and is saved. Passing null clears a
		// non-null selection and saves null, and passing an equal skin returns false without
		// saving.
		if (this.skinInfo == null && skinInfo == null) {
			return false;
		}
		if (this.skinInfo != null && this.skinInfo.equals(skinInfo)) {
			return false;
		}
		this.skinInfo = skinInfo;
		saveSkin(skinInfo);
		return true;
	}

	@Override
	public Context getSkinContext() {
		Context context = null;
		if (skinInfo != null) {
			try {
				// Builds a Context for the skin package so its resources can be read. If that
				// package is not installed, the NameNotFoundException is logged and null is
				// returned.
				context = this.context.createPackageContext(skinInfo.name,
						Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return context;
	}

	private static final String KEY = "SkinInfo";

	private void saveSkin(SkinInfo skinInfo) {
		ByteArrayOutputStream byos = null;
		ObjectOutputStream oos = null;
		try {
			byos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(byos);
			oos.writeObject(skinInfo);
			// serialized bytes are not valid text, so store them as Base64
			String skinString = Base64.encodeToString(byos.toByteArray(),
					Base64.DEFAULT);
			SharedPreferences preferences = context.getSharedPreferences(
					getLocalClassName(), Context.MODE_PRIVATE);
			preferences.edit().putString(KEY, skinString).commit();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IO.close(oos);
			IO.close(byos);
		}
	}

	private SkinInfo readSkin() {
		SkinInfo skinInfo = null;
		ByteArrayInputStream byis = null;
		ObjectInputStream ois = null;
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					getLocalClassName(), Context.MODE_PRIVATE);
			String skinString = preferences.getString(KEY, "");
			// An empty string means nothing has been saved yet, so null is returned.
			if (!"".equals(skinString)) {
				byis = new ByteArrayInputStream(Base64.decode(skinString,
						Base64.DEFAULT));
				ois = new ObjectInputStream(byis);
				skinInfo = (SkinInfo) ois.readObject();
				ois.close();
				byis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} finally {
			// The closes in finally release streams opened before a failure; the explicit closes
			// above run only on success.
			IO.close(ois);
			IO.close(byis);
		}
		return skinInfo;
	}

	/**
	 * Strips the app package and the following dot from this class name. For a package
	 * "com.valteza" the result is "comm.skin.imp.SimpleSkinManager". The charAt check stops a
	 * partial match such as "com.vnet" from being stripped.
	 */
	public String getLocalClassName() {
		final String pkg = context.getPackageName();
		String cls = SimpleSkinManager.class.getName();
		final int packageLen = pkg.length();
		if (!cls.startsWith(pkg) || cls.length() <= packageLen
				|| cls.charAt(packageLen) != '.') {
			return cls;
		}
		return cls.substring(packageLen + 1);
	}
}
