package app.core;

/**
 * Finds a stream by name under a DEVC root and returns its named column and SCAL entry together.
 */
public final class GpmfColumns
{
	GpmfKlv.GpmfKlvEntry scalarNode;
	GpmfKlv.GpmfKlvEntry namedNode;
	GpmfKlv.GpmfKlvEntry deviceNode;

	/**
	 * Only the root entry is searched, and only when its key is DEVC. The first STRM whose STNM
	 * equals streamIdn wins. Returns null unless that stream also has a columnIdn entry and a SCAL
	 * entry.
	 */
	public static GpmfColumns findStream(GpmfKlv klv, String streamIdn, String columnIdn) {

		GpmfColumns columns = new GpmfColumns();

		columns.deviceNode = null;
		GpmfKlv.GpmfKlvEntry node = klv.root;
		if (node != null && node.key.equals("DEVC")) {
			for (GpmfKlv.GpmfKlvEntry subnode = node.child; subnode != null; subnode = subnode.sibling) {
				if (subnode.key.equals("STRM")) {
					GpmfKlv.GpmfKlvEntry tmp = subnode.child;
					for (; tmp != null; tmp = tmp.sibling)
						if (tmp.key.equals("STNM"))
							break;
					// A STRM without an STNM entry gives null here and is skipped.
					String stnm = tmp == null ? null : tmp.getString(0);
					if (stnm != null && stnm.equals(streamIdn)) {
						// deviceNode holds the matching STRM entry, not the DEVC one.
						columns.deviceNode = subnode;
						break;
					}
				}
			}
		}

		if (columns.deviceNode == null)
			return null;

		columns.namedNode = null;
		for (GpmfKlv.GpmfKlvEntry child = columns.deviceNode.child; child != null; child = child.sibling) {
			if (child.key.equals(columnIdn)) {
				columns.namedNode = child;
				break;
			}
		}

		if (columns.namedNode == null)
			return null;

		columns.scalarNode = null;
		for (GpmfKlv.GpmfKlvEntry child = columns.deviceNode.child; child != null; child = child.sibling) {
			if (child.key.equals("SCAL")) {
				columns.scalarNode = child;
				break;
			}
		}

		if (columns.scalarNode == null)
			return null;

		return columns;
	}
}
