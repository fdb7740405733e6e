package com.mivorio.dev653868.app1073537;

final class Audio627257$16 implements MetadataDownloader.DownloadListener2 {
	final Audio627257 this$0;
	final AudioItem val$item;

	Audio627257$16(Audio627257 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onDownloadComplete(StreamMetadata metadata) {
		Audio627257.access$3300(this$0, val$item, metadata);
	}

	@Override
	public final void onDownloadError(String response, int code) {
		// Only error codes -3 and -1 keep the response text; other errors are dropped.
		if (code == -3 || code == -1) {
			this$0.lastBadHtml = response;
		}
	}
}
