package com.obsator.pivot;

// Marker type passed to the renderer constructors of PivotRendererFactory.
class RendererAccessToken {

	/**
	 * Package-private, so only this package can create tokens; callers here pass null.
	 */
	RendererAccessToken() {
	}
}
