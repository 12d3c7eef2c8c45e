-- Stand-in for the SDK's chat server: Debian's prosody, used by the SDK's chat part
-- (com.quickblox.module.chat) and its tests. Started and stopped by run.sh, which sets the
-- environment read below (ENV_*): the state directory and the chat domain.
-- Smack 3.2.1 can only authenticate with PLAIN here, so PLAIN is allowed without TLS.

run_as_root = true -- prosody refuses root otherwise; harmless when run by another user
pidfile = ENV_QB_PROSODY_DIR .. "/prosody.pid"
data_path = ENV_QB_PROSODY_DIR .. "/data"
log = { info = ENV_QB_PROSODY_DIR .. "/prosody.log" }
certificates = ENV_QB_PROSODY_DIR -- no certificates: no TLS

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
component_ports = { }
http_ports = { }
https_ports = { }

modules_enabled = { "disco", "roster", "saslauth", "posix" }
modules_disabled = { "s2s", "tls" }

authentication = "internal_hashed"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false

VirtualHost (ENV_QB_CHAT_DOMAIN)

Component ("muc." .. ENV_QB_CHAT_DOMAIN) "muc"
    muc_room_default_public = true
    muc_tombstones = false -- a destroyed room's name can be used again at once
