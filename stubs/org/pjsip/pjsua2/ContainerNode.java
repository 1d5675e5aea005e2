package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the pjsua2 ContainerNode: an object or an array in a JsonDocument. In an array the
 * names of the written values are dropped.
 */
public class ContainerNode {
	private final Map<String, Object> object;
	private final List<Object> array;

	ContainerNode (boolean isArray) {
		object = isArray ? null : new LinkedHashMap<String, Object> ();
		array = isArray ? new ArrayList<Object> () : null;
	}

	public ContainerNode writeNewContainer (String name) throws Exception {
		ContainerNode node = new ContainerNode (false);
		write (name, node);
		return node;
	}

	public ContainerNode writeNewArray (String name) throws Exception {
		ContainerNode node = new ContainerNode (true);
		write (name, node);
		return node;
	}

	/**
	 * pjsua2 gives applications typed public writers such as writeString and writeBool; this stub
	 * stores any value through one package-private write, so only code in this package can write
	 * values.
	 */
	void write (String name, Object value) {
		if (array != null) {
			array.add (value);
		} else {
			object.put (name, value);
		}
	}

	/** The value as JSON text. */
	static String toJson (Object value) {
		if (value instanceof ContainerNode) {
			ContainerNode node = (ContainerNode) value;
			return toJson (node.array != null ? node.array : node.object);
		}
		StringBuilder sb = new StringBuilder ();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet ()) {
				sb.append (sb.length () == 0 ? "" : ", ").append (toJson (e.getKey ())).append (": ").append (toJson (e.getValue ()));
			}
			return "{" + sb + "}";
		}
		if (value instanceof List) {
			for (Object o : (List<?>) value) {
				sb.append (sb.length () == 0 ? "" : ", ").append (toJson (o));
			}
			return "[" + sb + "]";
		}
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString ();
		}
		for (char c : String.valueOf (value).toCharArray ()) {
			if (c == '"' || c == '\\') {
				sb.append ('\\').append (c);
			} else if (c < 0x20) {
				sb.append (String.format ("\\u%04x", (int) c));
			} else {
				sb.append (c);
			}
		}
		return "\"" + sb + "\"";
	}
}
