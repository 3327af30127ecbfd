/*
 * Forwards the result of a metadata lookup for one AudioItem to Audio178598 and records failing
 * URLs for it.
 */
package com.mivorio.dev653890.app652487;

final class MetadataResultListener implements MetadataTask.ResultListener {
	final Audio178598 outer;
	final AudioItem item;
	MetadataResultListener(Audio178598 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(LookupResult result) {
		// The item captured at construction is passed back, so the result is matched to the track
		// that started the lookup.
		outer.onMetadataSearchCompleted(item, result);
	}

	/**
	 * Only error states -3 and -1 store the URL; all others are dropped.
	 */
	@Override
	public final void onStatus(String url, int errorState) {
		switch (errorState) {
		case MetadataTask.BAD_STATUS_PAGE:
		case MetadataTask.CANNOT_CONNECT:
			outer.lastFailedUrl = url;
			break;
		}
	}
}
