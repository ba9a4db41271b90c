/*
 * Binder stub answering from the owning Browser's download clients: ˊ returns true as soon as any
 * client's ˊ does, false otherwise or when none are registered.
 */
package com.mimeren.browser.addons;

class DownloadExtension extends IDownloadExtension.Stub {
	
	private Browser owner;
	
	DownloadExtension(Browser owner) {
		
		this.owner = owner;
	}

	@Override
	public boolean ˊ() {
		
		for (Downloads.DownloadClient client : owner.downloadClients) {
			if (client.ˊ()) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void ˋ() {
		for (Downloads.DownloadClient l : owner.downloadClients) {
			
		}
		
	}

}
