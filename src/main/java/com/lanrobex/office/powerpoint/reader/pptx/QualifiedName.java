/*
 * Pairs a namespace with a local name as a value: two instances are equal when both parts are
 * equal, with null matching only null, and toString shows only the local name.
 */
package com.lanrobex.office.powerpoint.reader.pptx;

public final class QualifiedName {
	public String localName;
	public String namespace;

	public QualifiedName(String namespace, String localName) {
		this.namespace = namespace;
		this.localName = localName;
	}

	@Override
	public final boolean equals(Object o) {
		QualifiedName qn = null;
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;
		qn = (QualifiedName) o;
		if (localName == null) {
			if (qn.localName != null)
				return false;
		} else if (!localName.equals(qn.localName))
			return false;
		if (namespace == null) {
			if (qn.namespace != null)
				return false;
			return true;
		}
		if (!namespace.equals(qn.namespace))
			return false;
		return true;
	}

	@Override
	public final int hashCode() {
		int n = 0;
		int namespaceHash = 0;
		if (localName == null)
			n = 0;
		else
			n = localName.hashCode();
		// The hash is 31 * (localName hash + 31) plus the namespace hash, with null parts counting
		// as 0; e.g. both null gives 961.
		n = 31 * (n + 31);

		if (namespace == null)
			namespaceHash = 0;
		else
			namespaceHash = namespace.hashCode();
		namespaceHash = namespaceHash + n;
		return namespaceHash;
	}

	@Override
	public final String toString() {
		return String.valueOf(localName);
	}
}
