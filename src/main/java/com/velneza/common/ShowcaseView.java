package com.velneza.common;

/**
 * The tutorial overlay. Only its event listener is used so far.
 */
public class ShowcaseView {

	public interface OnShowcaseEventListener {

		void onShowcaseViewHide(ShowcaseView showcaseView);

		void onShowcaseViewShow(ShowcaseView showcaseView);
	}
}
