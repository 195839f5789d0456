-- Stands in for the app's XMPP server (the chat host the code names through the resources
-- xmpp_host / xmpp_port / xmpp_service_name): Debian's prosody on 127.0.0.1:5222, one
-- VirtualHost "bars.local". Started by start.sh (prosody --config <this file> -D).
-- In-band registration on (the app registers with jabber:iq:register, plus an <android/> field
-- that prosody ignores), no TLS, legacy non-SASL login (XEP-0078) next to SASL PLAIN, and the
-- module plugins/mod_legacy_error_codes.lua, which adds the legacy numeric error codes that
-- Smack 3 reads (the app compares "conflict(409)" and checks code 401/403).
-- Accounts, rosters and offline messages are kept in memory: they are gone when prosody stops.

local run_dir = "/tmp/bars-prosody"

run_as_root = true
pidfile = run_dir .. "/prosody.pid"
data_path = run_dir
certificates = run_dir
log = { info = run_dir .. "/prosody.log"; error = run_dir .. "/prosody.err" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
legacy_ssl_ports = { }
modules_disabled = { "s2s" }

-- CFG_CONFIGDIR is the folder of this file (prosody sets it before reading the config).
plugin_paths = { CFG_CONFIGDIR .. "/plugins" }

modules_enabled = {
	"posix"; "roster"; "saslauth"; "register"; "disco"; "ping"; "offline";
	"legacyauth"; "legacy_error_codes";
}

authentication = "internal_hashed"
storage = "memory"

allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

VirtualHost "bars.local"
