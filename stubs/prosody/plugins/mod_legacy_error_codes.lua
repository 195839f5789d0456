-- Adds the legacy numeric "code" attribute (XEP-0086) to each error stanza sent to a client.
-- Smack 3 takes XMPPError.getCode() only from that attribute and prints an error as
-- "condition(code) text"; the <text/> is dropped, so a registration conflict reads exactly
-- "conflict(409)" and a wrong legacy login gives 401.
module:set_global();

local filters = require "util.filters";

local xmlns_stanzas = "urn:ietf:params:xml:ns:xmpp-stanzas";

local codes = {
	["bad-request"] = "400"; ["conflict"] = "409"; ["feature-not-implemented"] = "501";
	["forbidden"] = "403"; ["gone"] = "302"; ["internal-server-error"] = "500";
	["item-not-found"] = "404"; ["jid-malformed"] = "400"; ["not-acceptable"] = "406";
	["not-allowed"] = "405"; ["not-authorized"] = "401"; ["payment-required"] = "402";
	["policy-violation"] = "406"; ["recipient-unavailable"] = "404"; ["redirect"] = "302";
	["registration-required"] = "407"; ["remote-server-not-found"] = "404";
	["remote-server-timeout"] = "504"; ["resource-constraint"] = "500";
	["service-unavailable"] = "503"; ["subscription-required"] = "407";
	["undefined-condition"] = "500"; ["unexpected-request"] = "400";
};

local function add_code(stanza)
	if stanza.attr.type ~= "error" then return stanza; end
	local err = stanza:get_child("error");
	if not err then return stanza; end
	if not err.attr.code then
		for tag in err:childtags(nil, xmlns_stanzas) do
			if tag.name ~= "text" and codes[tag.name] then
				err.attr.code = codes[tag.name];
				break;
			end
		end
	end
	err:maptags(function (tag)
		if tag.name == "text" and tag.attr.xmlns == xmlns_stanzas then return nil; end
		return tag;
	end);
	return stanza;
end

local function init_session(session)
	if session.type and session.type:match("^c2s") then
		filters.add_filter(session, "stanzas/out", add_code);
	end
end

filters.add_filter_hook(init_session);

function module.unload()
	filters.remove_filter_hook(init_session);
end
