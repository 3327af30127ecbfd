package com.mivorio.dev653890.app652487;

/**
 * Passes the lookup result for one item back to its screen. Errors only record the failed URL.
 */
final class LookupCallback implements MetadataTask.ResultListener {
	final Audio178595 outer;
	final AudioItem item;
	
	LookupCallback(Audio178595 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	public final void onResult(LookupResult result) {
		outer.onTrackLookupResult(item, result);
	}

	public final void onStatus(String url, int serviceErrorCode) {
		// Only these error codes keep their URL.
		switch (serviceErrorCode) {
			case MetadataTask.BAD_STATUS_PAGE:
			case MetadataTask.CANNOT_CONNECT:
				outer.lastFailedUrl = url;
				break;
		}
	}
}
