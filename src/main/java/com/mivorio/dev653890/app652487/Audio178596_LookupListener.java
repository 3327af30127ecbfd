/*
 * Callback for one AudioItem's metadata lookup on Audio178596. A result is shown through
 * showTrackInfo, and a BAD_STATUS_PAGE or CANNOT_CONNECT status records the URL in lastBad7Html.
 */
package com.mivorio.dev653890.app652487;

/**
 * Hands a successful metadata lookup for item back to Audio178596.
 */
final class Audio178596_LookupListener implements MetadataTask.ResultListener {
    final Audio178596 outer;
    final AudioItem item;

    Audio178596_LookupListener(final Audio178596 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    // Occurs when results are retrieved successfully.
    @Override
    public final void onResult(final LookupResult result) {
        outer.showTrackInfo(item, result);
    }

    // Occurs for any error encountered; only error codes -3 and -1 keep the url
    @Override
    public final void onStatus(final String url, final int errCode) {
        // Any other code is ignored and leaves the earlier lastBad7Html as it was.
        switch(errCode)
        {
            case MetadataTask.BAD_STATUS_PAGE:
            case MetadataTask.CANNOT_CONNECT:
                // A later failure with either code overwrites the URL stored by an earlier one.
                outer.lastBad7Html = url;
                break;
        }
    }
}
