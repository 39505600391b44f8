-- The XMPP server for the start and the tests: Debian's prosody, on 127.0.0.1:5222 only, run as
-- the prosody user by stubs/xmpp/xmpp.sh, which makes its folder and certificate under
-- /tmp/proximity-xmpp. Players sign in on localhost; the lobby bot lives on mail.example.
data_path = "/tmp/proximity-xmpp/data"
pidfile = "/tmp/proximity-xmpp/prosody.pid"
certificates = "/tmp/proximity-xmpp"
log = { info = "/tmp/proximity-xmpp/prosody.log" }
interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

modules_enabled = { "roster", "saslauth", "tls", "legacyauth", "disco", "ping", "posix" }
modules_disabled = { "s2s", "offline" }

-- ConnectionService requires TLS and turns SASL off, so legacy (non-SASL) login over TLS.
c2s_require_encryption = true
authentication = "internal_plain"
storage = "internal"

ssl = {
    key = "/tmp/proximity-xmpp/localhost.key";
    certificate = "/tmp/proximity-xmpp/localhost.crt";
}

VirtualHost "localhost"
VirtualHost "mail.example"
