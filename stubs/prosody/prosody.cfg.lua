-- Prosody (Debian package "prosody", 0.12) as the app's push server on this machine only.
-- Started by stubs/prosody/start.sh. The taxi server stand-in (stubs/taxiserver) makes one
-- account per registered user by in-band registration and sends chat messages from its own
-- dispatcher account; the app (TaxiPushClient, Smack 3.2.1) logs in with PLAIN over a plain
-- TCP stream, so TLS is off and plain authentication without encryption is allowed.

run_as_root = true  -- the machines run everything as root; mod_posix refuses otherwise
pidfile = "/tmp/taxi-prosody/prosody.pid"
data_path = "/tmp/taxi-prosody/data"
log = { info = "/tmp/taxi-prosody/prosody.log" }
certificates = "/tmp/taxi-prosody"  -- none there: no TLS offered

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }

modules_enabled = { "roster", "saslauth", "disco", "register", "ping" }
modules_disabled = { "tls", "s2s", "s2s_auth_certs" }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_plain"
storage = "internal"

VirtualHost "localhost"
