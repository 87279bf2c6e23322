/*
 * Holds one application entry as parsed from the list responses in MyApplication, including an
 * optional nested set of links. getLink selects one link by a LINK_* constant.
 */
package net.talveren.asdk.core.appinfo;

import net.talveren.asdk.core.Core;

public class AppInfo {
	private String appId;
	private String title;
	private String subtitle;
	private String description;
	private Links links;

	public static final int LINK_URL = 0;
	public static final int LINK_THUMBNAIL = 1;
	public static final int LINK_ICON = 2;

	public AppInfo(){

	}

	public String getAppId() {
		return appId;
	}

	/**
	 * Returns null when no links object was parsed or the type is not one of the three constants;
	 * for example, getLink(5) gives null.
	 */
	public String getLink(int linkType) {
		if (links == null) {
			return null;
		}

		switch (linkType) {
		case LINK_URL:
			return links.getUrl();
		case LINK_THUMBNAIL:
			return links.getThumbnail();
		case LINK_ICON:
			return links.getIcon();
		default:
			return null;
		}
	}

	public void setAppId(String app_id) {
		this.appId = app_id;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * A null app ID gives false without consulting Core; otherwise the ID must equal Core's stored
	 * app ID exactly.
	 */
	public boolean isGreeApp(){
		return this.getAppId() != null && this.getAppId().equals(Core.getInstance().getGreeAppId());
	}

	private class Links {
		private String url;
		private String thumbnail;
		private String icon;

		public String getUrl() {
			return url;
		}

		public String getThumbnail(){
			return thumbnail;
		}

		public String getIcon(){
			return icon;
		}
	}
}
