// Stands in for org.jivesoftware.smack.packet.Registration of the Smack 3 build the app was made
// with (the Android port), whose in-band registration packet also has setUsername, setPassword
// and addAttribute (YePu, YpList, Register, Register1 call them). Smack 3.2.1 on Maven Central has
// only getAttributes/setAttributes; this class keeps those members (Smack's own AccountManager and
// packet parser use them) and adds the three. Same package and name, so it is found before the
// one in the smack jar.
package org.jivesoftware.smack.packet;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

/**
 * In-band registration (XEP-0077): an IQ whose query carries the account fields as child
 * elements, e.g. &lt;username/&gt;, &lt;password/&gt; and any extra field.
 */
public class Registration extends IQ {

	private String instructions = null;
	private Map<String, String> attributes = new HashMap<String, String>();

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public void setUsername(String username) {
		addAttribute("username", username);
	}

	public void setPassword(String password) {
		addAttribute("password", password);
	}

	public void addAttribute(String name, String value) {
		if (attributes == null) {
			attributes = new HashMap<String, String>();
		}
		attributes.put(name, value);
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"jabber:iq:register\">");
		if (instructions != null) {
			buf.append("<instructions>").append(StringUtils.escapeForXML(instructions))
					.append("</instructions>");
		}
		if (attributes != null) {
			for (Map.Entry<String, String> attr : attributes.entrySet()) {
				buf.append("<").append(attr.getKey()).append(">");
				buf.append(StringUtils.escapeForXML(attr.getValue()));
				buf.append("</").append(attr.getKey()).append(">");
			}
		}
		buf.append(getExtensionsXML());
		buf.append("</query>");
		return buf.toString();
	}
}
