-- IDP reference rows. Idempotent: INSERT IGNORE keeps rows that exist (and any edits made to them).

-- First login: root / root. Change the password after the first login (REST users/password)
-- or with: UPDATE users SET password = 'new' WHERE login = 'root';
INSERT IGNORE INTO users (id, login, password, parent_id) VALUES (1, 'root', 'root', NULL);
INSERT IGNORE INTO connector_groups (id, name, parent_id) VALUES (1, 'root', NULL);
INSERT IGNORE INTO group_users (group_id, user_id) VALUES (1, 1);

INSERT IGNORE INTO recovery_policies (id, code, name) VALUES
    (1, 'NONE', 'Only new packets'),
    (2, 'DELIVER_FIFO', 'Deliver the backlog in order');

INSERT IGNORE INTO connector_types (id, code, name) VALUES
    (1, 'TCP', 'TCP'),
    (2, 'COM', 'Serial port'),
    (3, 'DB', 'Database'),
    (4, 'HTTP', 'HTTP');

-- Every property of its type must be given when a connector is created.
INSERT IGNORE INTO type_properties (type_id, property_key, description, view_order, property_type, property_default) VALUES
    (1, 'HOST', 'Host (server: address to bind, client: peer)', 1, 'string', '0.0.0.0'),
    (1, 'PORT', 'TCP port', 2, 'int', NULL),
    (2, 'PORT_NAME', 'Serial port device', 1, 'string', '/dev/ttyS0'),
    (3, 'javax.persistence.jdbc.driver', 'JDBC driver class', 1, 'string', 'org.mariadb.jdbc.Driver'),
    (3, 'javax.persistence.jdbc.url', 'JDBC URL', 2, 'string', 'jdbc:mariadb://localhost:3306/gr'),
    (3, 'javax.persistence.jdbc.user', 'JDBC user', 3, 'string', NULL),
    (3, 'javax.persistence.jdbc.password', 'JDBC password', 4, 'password', NULL),
    (4, 'URL', 'URL', 1, 'string', NULL);

-- Codes are the ones IDPConnectorFactory builds connectors for.
INSERT IGNORE INTO protocols (id, code, name) VALUES
    (1, 'BIN', 'BIN (device, XTEA)'),
    (2, 'KONTAKT', 'KONTAKT (device)'),
    (3, 'JSON', 'JSON (device)'),
    (4, 'CSD', 'CSD receiver'),
    (5, 'SMS', 'SMS receiver'),
    (6, 'ALTONIKA_200_P', 'Altonika 200 P receiver'),
    (7, 'ALTONIKA_200_RD', 'Altonika 200 RD receiver'),
    (8, 'ALTONIKA_202', 'Altonika 202 receiver'),
    (9, 'IN_SURGARDV4', 'Surgard v4 in (server)'),
    (10, 'IN_SURGARD', 'Surgard in (server)'),
    (11, 'IN_SURGARD_CLIENT', 'Surgard in (client)'),
    (12, 'ADEMCO_685', 'Ademco 685'),
    (13, 'RITM_ID_IN', 'RITM ID in'),
    (14, 'TELTONIKA_FMB', 'Teltonika FMB'),
    (15, 'ARNAVI', 'Arnavi'),
    (16, 'NAVTELECOM', 'Navtelecom'),
    (17, 'IDPINHTTP', 'IDP in HTTP'),
    (18, 'SURGARDV4', 'Surgard v4 out'),
    (19, 'SURGARDIMEI', 'Surgard IMEI out'),
    (20, 'SURGARD', 'Surgard out'),
    (21, 'F1COM', 'F1COM'),
    (22, 'F1COMIMEI', 'F1COM IMEI'),
    (23, 'EGTS', 'EGTS'),
    (24, 'RITM_ID_OUT', 'RITM ID out'),
    (25, 'GR', 'Georitm'),
    (26, 'DORTRANSNAV', 'Dortransnav'),
    (27, 'MQTT', 'MQTT'),
    (28, 'ASU_ODS_SOAP', 'ASU ODS SOAP'),
    (29, 'OLIMPSTROY', 'Olimpstroy'),
    (30, 'METRICS', 'Metrics'),
    (31, 'VDB', 'Voyager database');

-- The keys each protocol's connector reads. On a route, the destination connector's values of
-- these keys become routing properties.
INSERT IGNORE INTO protocol_properties (protocol_id, property_key, description, view_order, property_type, property_default) VALUES
    (1, 'HOST', 'Address to bind', 1, 'string', '0.0.0.0'),
    (1, 'PORT', 'TCP port', 2, 'int', NULL),
    (1, 'XTEA_KEY', 'XTEA key', 3, 'string', NULL),
    (1, 'ALLOW_UNENCRYPTED', 'Allow unencrypted packets', 4, 'bool', '0'),
    (1, 'COMMAND_TIMEOUT', 'Command timeout, s', 5, 'int', NULL),
    (1, 'CONNECTION_TIMEOUT', 'Idle timeout, s', 6, 'int', NULL),
    (2, 'HOST', 'Address to bind', 1, 'string', '0.0.0.0'),
    (2, 'PORT', 'TCP port', 2, 'int', NULL),
    (2, 'OBJECT_PREFIX', 'Object number prefix', 3, 'int', '0'),
    (2, 'AUTH_BY_IMEI', 'Authenticate by IMEI', 4, 'bool', '0'),
    (2, 'CONNECTION_TIMEOUT', 'Idle timeout, s', 5, 'int', NULL),
    (3, 'HOST', 'Address to bind', 1, 'string', '0.0.0.0'),
    (3, 'PORT', 'TCP port', 2, 'int', NULL),
    (3, 'CONNECTION_TIMEOUT', 'Idle timeout, s', 3, 'int', NULL),
    (4, 'HOST', 'Tunnel host', 1, 'string', NULL),
    (4, 'PORT', 'Tunnel port', 2, 'int', NULL),
    (4, 'PORT_NAME', 'Serial port device', 3, 'string', NULL),
    (4, 'OBJECT_PREFIX', 'Object number prefix', 4, 'int', '0'),
    (4, 'CONNECTION_TIMEOUT', 'Idle timeout, s', 5, 'int', NULL),
    (4, 'PING_PERIOD', 'Ping period, s', 6, 'int', NULL),
    (5, 'HOST', 'Tunnel host', 1, 'string', NULL),
    (5, 'PORT', 'Tunnel port', 2, 'int', NULL),
    (5, 'PORT_NAME', 'Serial port device', 3, 'string', NULL),
    (5, 'OBJECT_PREFIX', 'Object number prefix', 4, 'int', '0'),
    (5, 'SIGNAL_OBJECT_ID', 'Object of modem signals', 5, 'int', '9999'),
    (5, 'MODEM_CONTROL', 'Modem control', 6, 'int', '0'),
    (5, 'AREA', 'Area of modem signals', 7, 'int', '0'),
    (5, 'ZONE', 'Zone of modem signals', 8, 'int', '0'),
    (5, 'AT_COMMAND_TIMEOUT', 'AT command timeout, s', 9, 'int', '60'),
    (5, 'AT_COMMAND_EVENT', 'AT failure event code', 10, 'int', '354'),
    (5, 'NET_REG_EVENT', 'Network failure event code', 11, 'int', '353'),
    (5, 'FAILURE_ACTION', 'Failure action', 12, 'int', NULL),
    (5, 'CONNECTION_TIMEOUT', 'Idle timeout, s', 13, 'int', NULL),
    (5, 'PING_PERIOD', 'Ping period, s', 14, 'int', NULL),
    (9, 'HOST', 'Address to bind', 1, 'string', '0.0.0.0'),
    (9, 'PORT', 'TCP port', 2, 'int', NULL),
    (9, 'OBJECT_PREFIX', 'Object number prefix', 3, 'int', '0'),
    (9, 'AT_ANY_SEND_ACK', 'Acknowledge any message', 4, 'bool', '0'),
    (9, 'CONNECTION_TIMEOUT', 'Idle timeout, s', 5, 'int', NULL),
    (10, 'HOST', 'Address to bind', 1, 'string', '0.0.0.0'),
    (10, 'PORT', 'TCP port', 2, 'int', NULL),
    (10, 'OBJECT_PREFIX', 'Object number prefix', 3, 'int', '0'),
    (10, 'CONNECTION_TIMEOUT', 'Idle timeout, s', 4, 'int', NULL),
    (11, 'HOST', 'Receiver host', 1, 'string', NULL),
    (11, 'PORT', 'Receiver port', 2, 'int', NULL),
    (11, 'OBJECT_PREFIX', 'Object number prefix', 3, 'int', '0'),
    (11, 'CONNECTION_TIMEOUT', 'Idle timeout, s', 4, 'int', NULL),
    (11, 'PING_PERIOD', 'Ping period, s', 5, 'int', NULL),
    (12, 'HOST', 'Address to bind', 1, 'string', '0.0.0.0'),
    (12, 'PORT', 'TCP port', 2, 'int', NULL),
    (12, 'OBJECT_PREFIX', 'Object number prefix', 3, 'int', '0'),
    (12, 'USE_EXISTING_IMEI', 'Use existing IMEI', 4, 'bool', '0'),
    (12, 'CONNECTION_TIMEOUT', 'Idle timeout, s', 5, 'int', NULL),
    (18, 'HOST', 'Receiver host', 1, 'string', NULL),
    (18, 'PORT', 'Receiver port', 2, 'int', NULL),
    (18, 'RECEIVER_NUMBER', 'Receiver number', 3, 'int', NULL),
    (18, 'LINE_NUMBER', 'Line number', 4, 'int', NULL),
    (18, 'AC_PREFIX', 'Account prefix', 5, 'int', NULL),
    (18, 'FORMAT_NUMBER', 'Format number', 6, 'int', NULL),
    (18, 'SDA', 'SDA', 7, 'int', NULL),
    (18, 'ALERT_TS', 'Send alert time', 8, 'int', NULL),
    (18, 'ENTERING_DELAY', 'Entering delay, s', 9, 'int', NULL),
    (18, 'ENTERING_DELAY_START_EVENTS', 'Entering delay start events', 10, 'string', NULL),
    (18, 'ENTERING_DELAY_CANCEL_EVENTS', 'Entering delay cancel events', 11, 'string', NULL),
    (18, 'CONNECTION_TIMEOUT', 'Idle timeout, s', 12, 'int', NULL),
    (18, 'PING_PERIOD', 'Ping period, s', 13, 'int', NULL),
    (21, 'HOST', 'Address to bind', 1, 'string', '0.0.0.0'),
    (21, 'PORT', 'TCP port', 2, 'int', NULL),
    (21, 'F1_CHANNEL_TYPE', 'Channel type', 3, 'string', NULL),
    (23, 'HOST', 'Server host', 1, 'string', NULL),
    (23, 'PORT', 'Server port', 2, 'int', NULL),
    (23, 'EGTS_DISPATCHER_USE', 'Send dispatcher identity', 3, 'int', '0'),
    (23, 'EGTS_DISPATCHER_TYPE', 'Dispatcher type', 4, 'int', '1'),
    (23, 'EGTS_DISPATCHER_ID', 'Dispatcher id', 5, 'int', '1'),
    (23, 'CONNECTION_TIMEOUT', 'Idle timeout, s', 6, 'int', NULL),
    (23, 'PING_PERIOD', 'Ping period, s', 7, 'int', NULL),
    (24, 'HOST', 'Server host', 1, 'string', NULL),
    (24, 'PORT', 'Server port', 2, 'int', NULL),
    (24, 'CONNECTION_TIMEOUT', 'Idle timeout, s', 3, 'int', NULL),
    (24, 'PING_PERIOD', 'Ping period, s', 4, 'int', NULL),
    (25, 'HOST', 'Server host', 1, 'string', NULL),
    (25, 'PORT', 'Server port', 2, 'int', NULL),
    (25, 'PLIST', 'Parameters to send (* for all)', 3, 'string', '*'),
    (25, 'CONNECTION_TIMEOUT', 'Idle timeout, s', 4, 'int', NULL),
    (26, 'HOST', 'Server host', 1, 'string', NULL),
    (26, 'PORT', 'Server port', 2, 'int', NULL),
    (26, 'DEVICE_TYPE', 'Device type', 3, 'string', NULL),
    (26, 'CONNECTION_TIMEOUT', 'Idle timeout, s', 4, 'int', NULL),
    (26, 'PING_PERIOD', 'Ping period, s', 5, 'int', NULL),
    (27, 'HOST', 'Broker host', 1, 'string', 'localhost'),
    (27, 'PORT', 'Broker port', 2, 'int', '1883'),
    (27, 'MQTT_USER', 'Broker user', 3, 'string', NULL),
    (27, 'MQTT_PASSWORD', 'Broker password', 4, 'password', NULL),
    (27, 'QOS', 'QoS', 5, 'int', '1'),
    (27, 'RETAIN', 'Retain', 6, 'bool', '0'),
    (27, 'CONNECTION_TIMEOUT', 'Connection timeout, s', 7, 'int', NULL),
    (28, 'URL', 'Service URL', 1, 'string', NULL),
    (28, 'RESEND_TIMEOUT', 'Resend timeout, s', 2, 'int', NULL),
    (29, 'URL', 'Service URL', 1, 'string', NULL),
    (29, 'HTTP_LOGIN', 'HTTP login', 2, 'string', NULL),
    (29, 'HTTP_PASSWORD', 'HTTP password', 3, 'password', NULL),
    (29, 'OBJECT_IDENTIFIER', 'Object identifier', 4, 'string', NULL),
    (29, 'OLIMPSTROY_FORMAT', 'Format', 5, 'string', NULL),
    (29, 'POINTS_PER_PACKET', 'Points per packet', 6, 'int', NULL),
    (29, 'RESEND_TIMEOUT', 'Resend timeout, s', 7, 'int', NULL),
    (30, 'URL', 'Service URL', 1, 'string', NULL),
    (30, 'USER', 'User', 2, 'string', NULL),
    (30, 'PASSWORD', 'Password', 3, 'password', NULL),
    (30, 'RESEND_TIMEOUT', 'Resend timeout, s', 4, 'int', NULL),
    (31, 'javax.persistence.jdbc.driver', 'JDBC driver class', 1, 'string', 'org.mariadb.jdbc.Driver'),
    (31, 'javax.persistence.jdbc.url', 'JDBC URL', 2, 'string', NULL),
    (31, 'javax.persistence.jdbc.user', 'JDBC user', 3, 'string', NULL),
    (31, 'javax.persistence.jdbc.password', 'JDBC password', 4, 'password', NULL),
    (31, 'PLIST_VDB', 'Parameters to write (* for all)', 5, 'string', '*');

-- Protocols that read the same keys as one above.
INSERT IGNORE INTO protocol_properties (protocol_id, property_key, description, view_order, property_type, property_default)
    SELECT p.id, pp.property_key, pp.description, pp.view_order, pp.property_type, pp.property_default
    FROM protocol_properties pp
    JOIN protocols src ON src.id = pp.protocol_id
    JOIN (SELECT 'SMS' AS src_code, 'ALTONIKA_200_P' AS code UNION ALL SELECT 'SMS', 'ALTONIKA_200_RD'
          UNION ALL SELECT 'SMS', 'ALTONIKA_202' UNION ALL SELECT 'JSON', 'RITM_ID_IN'
          UNION ALL SELECT 'JSON', 'TELTONIKA_FMB' UNION ALL SELECT 'JSON', 'ARNAVI'
          UNION ALL SELECT 'JSON', 'NAVTELECOM' UNION ALL SELECT 'JSON', 'IDPINHTTP'
          UNION ALL SELECT 'SURGARDV4', 'SURGARDIMEI' UNION ALL SELECT 'SURGARDV4', 'SURGARD'
          UNION ALL SELECT 'F1COM', 'F1COMIMEI') m ON m.src_code = src.code
    JOIN protocols p ON p.code = m.code;
INSERT IGNORE INTO protocol_properties (protocol_id, property_key, description, view_order, property_type, property_default)
    SELECT p.id, 'STREAM_TYPE', 'Stream type', 20, 'int', NULL FROM protocols p WHERE p.code LIKE 'ALTONIKA%';
