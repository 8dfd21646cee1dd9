#!/bin/sh
# Stand-in for the files that the array's operating system holds and this server reads, for running it
# on a machine without that OS. Run once before the server starts (the README's start; the test harness
# TestServer runs it too); it lays what is missing and leaves what is there. Keys are made here, with
# openssl and keytool, under the names and password of com.selsario.skywalk.ssl.SslConstant:
#   /etc/zebi/ssl           the array's CA: zbca.crt/zbca.key (root), zbcaInt.crt/zbcaInt.key (intermediate),
#                           and this server's own TLS key store tegilezebi.ks (zebi.key, zebi.crt: a key signed
#                           by that CA for 127.0.0.1/localhost) and trust store tegilezebi.ts (the JVM's CAs
#                           and the array's CA). The JMX connectors take the JVM's default TLS context: start
#                           the JVM with the javax.net.ssl.* settings that "sh stubs/host-setup.sh -jvm" prints.
#   /etc/zebi/env.sh        SOFTWARE_REV (the software version) and JAVA_HOME (the JVM whose cacerts the trust
#                           store is built from)
#   /etc/zebi/conf          where the server writes socks.conf and autosupport.conf; zebi.conf (appliance model,
#                           revision and head enclosure); ses.ctrl.map (the head enclosure's controller);
#                           profile/ssdmodel.xml (${appliance.profile.path})
#   /dev/es/sesN            the device file of each enclosure of the stand-in disk list (the libses stand-in)
#   DATA/etc                the folder of ${service.status.file}
#   /etc/health_check.conf  the health-check categories and their checks
#   /zebi/opt/tomcat/conf/server.xml  the array web server's configuration (its HTTPS connector's TLS versions)
# usage: sh stubs/host-setup.sh [DATA]    DATA: the server's zebi.data.dir (default /tmp/zebi)
#        sh stubs/host-setup.sh -jvm      prints the JVM options of the key and trust store
set -e
SSL=/etc/zebi/ssl
PASS='<KEYSTORE_PASSWORD>'
if [ "$1" = "-jvm" ]; then
	echo "-Djavax.net.ssl.keyStore=$SSL/tegilezebi.ks -Djavax.net.ssl.keyStorePassword=$PASS" \
		"-Djavax.net.ssl.trustStore=$SSL/tegilezebi.ts -Djavax.net.ssl.trustStorePassword=$PASS"
	exit 0
fi
DATA=${1:-/tmp/zebi}
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
mkdir -p $SSL /etc/zebi/conf "$DATA/etc"
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT
cat > "$TMP/ext.cnf" <<EOF
[req]
distinguished_name = dn
[dn]
[ca]
basicConstraints = critical, CA:TRUE
keyUsage = critical, keyCertSign, cRLSign
subjectKeyIdentifier = hash
[server]
basicConstraints = CA:FALSE
keyUsage = digitalSignature, keyEncipherment
extendedKeyUsage = serverAuth, clientAuth
subjectAltName = IP:127.0.0.1, DNS:localhost
EOF

if [ ! -f $SSL/zbca.crt ] || [ ! -f $SSL/zbcaInt.crt ]; then
	# CA keys are encrypted with the store password, as SslFunction reads them; the root signs itself
	openssl genrsa -traditional -des3 -passout "pass:$PASS" -out $SSL/zbca.key 2048 2>/dev/null
	openssl req -x509 -new -key $SSL/zbca.key -passin "pass:$PASS" -subj "/O=Acme/CN=Acme Certification Authority - Zebi" \
		-days 3650 -sha256 -config "$TMP/ext.cnf" -extensions ca -out $SSL/zbca.crt
	openssl genrsa -traditional -des3 -passout "pass:$PASS" -out $SSL/zbcaInt.key 2048 2>/dev/null
	openssl req -new -key $SSL/zbcaInt.key -passin "pass:$PASS" -subj "/O=Acme/CN=Acme Intermediate CA - Zebi" \
		-config "$TMP/ext.cnf" -out "$TMP/zbcaInt.csr"
	openssl x509 -req -in "$TMP/zbcaInt.csr" -CA $SSL/zbca.crt -CAkey $SSL/zbca.key -passin "pass:$PASS" \
		-set_serial "0x$(openssl rand -hex 8)" -days 3650 -sha256 -extfile "$TMP/ext.cnf" -extensions ca \
		-out $SSL/zbcaInt.crt 2>/dev/null
	rm -f $SSL/tegilezebi.ks $SSL/tegilezebi.ts
fi

if [ ! -f $SSL/tegilezebi.ks ]; then
	openssl genrsa -traditional -out $SSL/zebi.key 2048 2>/dev/null
	openssl req -new -key $SSL/zebi.key -subj "/O=Acme/CN=localhost" -config "$TMP/ext.cnf" -out "$TMP/zebi.csr"
	openssl x509 -req -in "$TMP/zebi.csr" -CA $SSL/zbcaInt.crt -CAkey $SSL/zbcaInt.key -passin "pass:$PASS" \
		-set_serial "0x$(openssl rand -hex 8)" -days 3650 -sha256 -extfile "$TMP/ext.cnf" -extensions server \
		-out "$TMP/zebi.crt" 2>/dev/null
	cat "$TMP/zebi.crt" $SSL/zbcaInt.crt $SSL/zbca.crt > $SSL/zebi.crt
	openssl pkcs12 -export -inkey $SSL/zebi.key -in $SSL/zebi.crt -name selsario_zb_key -passout "pass:$PASS" -out "$TMP/zebi.p12"
	# as SslFunction.createSelsarioKeyStore builds it: the key with its chain, and the issuing CA
	keytool -importkeystore -noprompt -srckeystore "$TMP/zebi.p12" -srcstoretype PKCS12 -srcstorepass "$PASS" \
		-destkeystore $SSL/tegilezebi.ks -deststoretype JKS -deststorepass "$PASS" -destkeypass "$PASS" >/dev/null 2>&1
	keytool -importcert -noprompt -alias selsario_zb_root -file $SSL/zbcaInt.crt -keystore $SSL/tegilezebi.ks \
		-storepass "$PASS" >/dev/null 2>&1
fi

if [ ! -f $SSL/tegilezebi.ts ]; then
	# as SslFunction.buildSelsarioTrustStore builds it: the JVM's CAs and the array's CA
	keytool -importkeystore -noprompt -srckeystore "$JAVA_HOME/lib/security/cacerts" -srcstorepass changeit \
		-destkeystore $SSL/tegilezebi.ts -deststoretype JKS -deststorepass "$PASS" >/dev/null 2>&1 || true
	keytool -importcert -noprompt -alias selsario_zb_ca_0 -file $SSL/zbcaInt.crt -keystore $SSL/tegilezebi.ts \
		-storetype JKS -storepass "$PASS" >/dev/null 2>&1
	keytool -importcert -noprompt -alias selsario_zb_ca_1 -file $SSL/zbca.crt -keystore $SSL/tegilezebi.ts \
		-storetype JKS -storepass "$PASS" >/dev/null 2>&1
fi

# read as Java properties (ZebiVersion, SslConstant.ZebiEnv)
if [ ! -f /etc/zebi/env.sh ]; then
	cat > /etc/zebi/env.sh <<EOF
SOFTWARE_REV=3.11.6.3
JAVA_HOME=$JAVA_HOME
EOF
fi

# read by LibSes, SystemInfoService.updateZebiConf and the schema upgrades
if [ ! -f /etc/zebi/conf/zebi.conf ]; then
	cat > /etc/zebi/conf/zebi.conf <<EOF
appliance.model=T-SIM
appliance.revision=A
appliance.head.ses=STANDIN0001
sed.present=false
EOF
fi

# the appliance profile's SSD models (DiskService.parseSSDModelXml): the roles of the stand-in disk list's SSDs
if [ ! -f /etc/zebi/conf/profile/ssdmodel.xml ]; then
	mkdir -p /etc/zebi/conf/profile
	cat > /etc/zebi/conf/profile/ssdmodel.xml <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<models>
  <model name="HUSMM1640ASS200" vendor="HGST" bias="rw+meta"/>
  <model name="HUSMM1620ASS200" vendor="HGST" bias="generic"/>
</models>
EOF
fi

# the head enclosure's backplane controller (LibSes), which names its disks c0t<SAS address>d0
[ -f /etc/zebi/conf/ses.ctrl.map ] || echo backplane=c0 > /etc/zebi/conf/ses.ctrl.map

# a device file for each enclosure of the stand-in disk list, in its order: the libses stand-in opens sesN as the N-th
mkdir -p /dev/es
awk '!/^#/ && NF >= 9 && !seen[$5]++ { print "/dev/es/ses" n++ }' "${STANDIN_DISKS:-$(dirname "$0")/native/disks.conf}" | xargs -r touch

# the array web server's configuration, in its plainest working form: the HTTPS connector with this server's key
# store, whose sslEnabledProtocols SslService.setTls1VersionState edits (TLSv1 added or removed)
if [ ! -f /zebi/opt/tomcat/conf/server.xml ]; then
	mkdir -p /zebi/opt/tomcat/conf
	cat > /zebi/opt/tomcat/conf/server.xml <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<Server port="8005" shutdown="SHUTDOWN">
  <Service name="Catalina">
    <Connector port="443" protocol="org.apache.coyote.http11.Http11NioProtocol" SSLEnabled="true" scheme="https"
               secure="true" clientAuth="false" sslProtocol="TLS" sslEnabledProtocols="TLSv1.2"
               keystoreFile="$SSL/tegilezebi.ks" keystorePass="$(echo "$PASS" | sed 's/&/\&amp;/g; s/</\&lt;/g; s/>/\&gt;/g; s/"/\&quot;/g')"/>
    <Engine name="Catalina" defaultHost="localhost">
      <Host name="localhost" appBase="webapps"/>
    </Engine>
  </Service>
</Server>
EOF
fi

# HC_CATEGORY lists the categories; HC_<CATEGORY>_METHODS the checks of each (HealthCheckService.getCategoryDetails)
if [ ! -f /etc/health_check.conf ]; then
	cat > /etc/health_check.conf <<EOF
HC_CATEGORY=HA,Pool,Network,Hardware
HC_HA_METHODS=HC_RG_ONLINE_CHECK,HC_HA_MODE_CHECK,HC_QUORUM_CHECK
HC_POOL_METHODS=HC_POOL_METASPACE_USAGE_CHECK,HC_ZEBISYSTEM_SPACE_CHECK
HC_NETWORK_METHODS=HC_MGMT_INTERFACE_CHECK,HC_IPMP_STATUS_CHECK,HC_FC_STATUS_CHECK
HC_HARDWARE_METHODS=HC_DRIVES_VISIBILITY_CHECK,HC_SAS_PHY_ERR_CHECK,HC_NVDIMM_STATUS_CHECK,HC_FIRMWARE_CHECK
EOF
fi
