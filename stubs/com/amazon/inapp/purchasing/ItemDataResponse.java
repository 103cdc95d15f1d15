// Stand-in for the Amazon in-app purchasing SDK's answer to an item data request.
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse {
	public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

	private final ItemDataRequestStatus status;
	private final Map<String, Item> items;

	ItemDataResponse(ItemDataRequestStatus status, Map<String, Item> items) {
		this.status = status;
		this.items = items;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return status;
	}

	/** The available items by SKU. */
	public Map<String, Item> getItemData() {
		return items;
	}
}
