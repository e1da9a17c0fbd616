/*
 * Routes the outcome of one item's fetch back to its screen. A loaded result goes to showTrackInfo
 * together with the item. An error with code -3 or -1 stores the failing path in the owner's
 * lastHtml.
 */
package com.mivorio.dev614087.app987769;

/**
 * Fetch callback for one audio item. Results go to the owner; errors only record a path.
 */
final class Audio545883_StreamStatusCallback implements Callbacks.FetchCallback {
    
private final AudioItem item;
private final Audio545883 owner;

Audio545883_StreamStatusCallback(Audio545883 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
}

@Override
public final void onTrackLoaded(LoadResult result) {
    owner.showTrackInfo(item, result);
}

@Override
public final void onTrackLoadError(String path, int error_code) {
    // remember the path of the file for these error codes
    switch (error_code) {
    	case -3:
    	case -1:
    		// Other error codes leave lastHtml as it was.
    		owner.lastHtml = path;
    		break;
    }
}
}
