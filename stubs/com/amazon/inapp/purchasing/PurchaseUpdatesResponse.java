// Stand-in for the Amazon in-app purchasing SDK's answer to a purchase updates request: one page of receipts.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final PurchaseUpdatesRequestStatus status;
	private final Set<Receipt> receipts;
	private final boolean more;
	private final Offset offset;

	PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Set<Receipt> receipts, boolean more, Offset offset) {
		this.status = status;
		this.receipts = receipts;
		this.more = more;
		this.offset = offset;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return status;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}

	/** True when another page follows; getOffset is where it starts. */
	public boolean isMore() {
		return more;
	}

	public Offset getOffset() {
		return offset;
	}
}
