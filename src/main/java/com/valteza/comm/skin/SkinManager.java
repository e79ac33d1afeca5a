/*
 * Declares a skin provider that subclasses register as the shared instance on construction;
 * callers list the skins, select one, then ask for a Context to load its resources.
 */
package com.valteza.comm.skin;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

public abstract class SkinManager {

	public static class SkinInfo implements Serializable{
		private static final long serialVersionUID = 1L;
		public String name;

		@Override
		public boolean equals(Object o) {
			if(o == null){
				return false;
			}
			if(o instanceof SkinInfo){
				SkinInfo s = (SkinInfo) o;
				return this.name.equals(s.name);
			}else{
				return false;
			}
		}


	}

	private static SkinManager instance;

	public static SkinManager Instance() {
		return instance;
	}

	public SkinManager() {
		// The most recently built manager replaces any earlier one, and Instance() returns null
		// until one has been constructed.
		instance = this;
	}

	public abstract List<SkinInfo> getSkins();

	//switch skin change skin in app
	public abstract boolean setSkin(SkinInfo skinInfo);

	public abstract Context getSkinContext();
}
