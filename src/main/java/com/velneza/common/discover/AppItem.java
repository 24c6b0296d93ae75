/*
 * Plain field holder for one app's title, URL, type, description, image.
 */
package com.velneza.common.discover;

class AppItem {
	public String title;
	public String url;
	public String appType;
	public String description;
	public String imageUrl;
}
