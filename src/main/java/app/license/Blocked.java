/*
 * PrintErrorDialog subtype carrying an integer reason code; two Blocked objects are equal exactly
 * when their codes match, and toString names codes 1 through 5, printing null for any other value.
 */
package app.license;

import app.printer.PrintErrorDialog;

import util.EnumHashes;

public final class Blocked extends PrintErrorDialog { public final int reason;

		public Blocked(int i) {
			super();
			this.reason = i;
		}

		public final boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof Blocked)) return false;
			Blocked that = (Blocked) o;
			return this.reason == that.reason;
		}

		public final int hashCode() {
			// Depends on reason alone, which keeps it consistent with equals.
			return EnumHashes.hashOf(this.reason);
		}

		public final String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Blocked(reason=");
			int i = this.reason;
			builder.append((i == 1) ? "NO_LICENSE" : (i == 2) ? "EXPIRED" : (i == 3) ? "REVOKED" : (i == 4) ? "CREDENTIALS_REJECTED" : (i == 5) ? "GRACE_EXHAUSTED" : "null");
			builder.append(')');
			return builder.toString();
		}
	}
