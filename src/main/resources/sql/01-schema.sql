-- IDP database schema (MariaDB). Idempotent: safe to load on every start.

CREATE TABLE IF NOT EXISTS users (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    login VARCHAR(50) NOT NULL UNIQUE,
    password VARCHAR(255) NOT NULL,
    parent_id INT NULL,
    KEY users_parent (parent_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Groups for the container's JDBC realm: every user is in the group "user".
CREATE OR REPLACE VIEW user_groups (login, group_name) AS SELECT login, 'user' FROM users;

CREATE TABLE IF NOT EXISTS connector_groups (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NULL,
    parent_id INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS group_users (
    group_id INT NOT NULL,
    user_id INT NOT NULL,
    PRIMARY KEY (group_id, user_id),
    KEY group_users_user (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS connector_types (
    id INT NOT NULL PRIMARY KEY,
    code VARCHAR(50) NOT NULL UNIQUE,
    name VARCHAR(255) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS type_properties (
    type_id INT NOT NULL,
    property_key VARCHAR(50) NOT NULL,
    description VARCHAR(255) NOT NULL,
    view_order INT NULL,
    property_type VARCHAR(50) NULL,
    property_default VARCHAR(255) NULL,
    PRIMARY KEY (type_id, property_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS protocols (
    id INT NOT NULL PRIMARY KEY,
    code VARCHAR(50) NOT NULL UNIQUE,
    name VARCHAR(255) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS protocol_properties (
    protocol_id INT NOT NULL,
    property_key VARCHAR(50) NOT NULL,
    description VARCHAR(255) NOT NULL,
    view_order INT NULL,
    property_type VARCHAR(50) NULL,
    property_default VARCHAR(255) NULL,
    PRIMARY KEY (protocol_id, property_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS recovery_policies (
    id INT NOT NULL PRIMARY KEY,
    code VARCHAR(50) NOT NULL UNIQUE,
    name VARCHAR(255) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS connectors (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NULL,
    is_outbound TINYINT(1) NOT NULL DEFAULT 0,
    is_started TINYINT(1) NOT NULL DEFAULT 0,
    is_deleted TINYINT(1) NOT NULL DEFAULT 0,
    connected_at DATETIME(3) NULL,
    disconnected_at DATETIME(3) NULL,
    group_id INT NOT NULL,
    protocol_id INT NOT NULL,
    type_id INT NOT NULL,
    KEY connectors_group (group_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS connector_properties (
    connector_id INT NOT NULL,
    property_key VARCHAR(50) NOT NULL,
    property_value VARCHAR(4096) NULL,
    PRIMARY KEY (connector_id, property_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS route_table (
    from_id INT NOT NULL,
    to_id INT NOT NULL,
    recovery_policy_id INT NOT NULL,
    PRIMARY KEY (from_id, to_id),
    KEY route_table_to (to_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS route_properties (
    from_id INT NOT NULL,
    to_id INT NOT NULL,
    property_key VARCHAR(50) NOT NULL,
    property_value VARCHAR(4096) NOT NULL,
    PRIMARY KEY (from_id, to_id, property_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS translations (
    from_id INT NOT NULL,
    to_id INT NOT NULL,
    translate_from VARCHAR(255) NOT NULL,
    translate_to VARCHAR(255) NULL,
    PRIMARY KEY (from_id, to_id, translate_from)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS white_list (
    imei BIGINT NOT NULL,
    connector_id INT NOT NULL,
    white SMALLINT NOT NULL,
    PRIMARY KEY (imei, connector_id),
    KEY white_list_connector (connector_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS objects (
    imei BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(255) NULL,
    firmware VARCHAR(50) NULL,
    password VARCHAR(255) NULL,
    ext_id INT NOT NULL DEFAULT 0,
    last_connected DATETIME(3) NULL,
    last_disconnected DATETIME(3) NULL,
    connector_id INT NULL,
    KEY objects_ext_id (ext_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS object_properties (
    object_imei BIGINT NOT NULL,
    property_key VARCHAR(50) NOT NULL,
    property_value VARCHAR(4096) NOT NULL,
    PRIMARY KEY (object_imei, property_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS firmware_objects (
    imei BIGINT NOT NULL PRIMARY KEY,
    updating TINYINT(1) NOT NULL DEFAULT 0,
    last_block INT NOT NULL DEFAULT 0,
    block_count INT NOT NULL DEFAULT 0,
    old_firmware VARCHAR(50) NULL,
    new_firmware VARCHAR(50) NULL,
    begin_date DATETIME(3) NULL,
    end_date DATETIME(3) NULL,
    digest VARCHAR(50) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS deffered_commands (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    imei BIGINT NOT NULL,
    command_idx INT NOT NULL,
    dc_function INT NOT NULL,
    arguments TEXT NULL,
    KEY deffered_commands_imei (imei)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sessions (
    uuid VARCHAR(36) NOT NULL PRIMARY KEY,
    connected_at DATETIME(3) NOT NULL,
    disconnected_at DATETIME(3) NULL,
    connector_id INT NOT NULL,
    imei BIGINT NOT NULL,
    KEY sessions_imei (imei, connected_at),
    KEY sessions_connector (connector_id),
    KEY sessions_disconnected (disconnected_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS packet_dumps (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    dump_ts DATETIME(3) NOT NULL,
    payload LONGBLOB NULL,
    session_uuid VARCHAR(36) NOT NULL,
    KEY packet_dumps_session (session_uuid),
    KEY packet_dumps_ts (dump_ts)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Device time and type of each packet dump (same id as packet_dumps), filled by the dump-info builder.
CREATE TABLE IF NOT EXISTS dump_info (
    id BIGINT NOT NULL PRIMARY KEY,
    imei BIGINT NOT NULL,
    device_ts DATETIME(3) NOT NULL,
    dump_type INT NOT NULL,
    KEY dump_info_imei (imei, device_ts)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Last packet delivered on each route (from connector -> to connector).
CREATE TABLE IF NOT EXISTS last_packets (
    from_id INT NOT NULL,
    to_id INT NOT NULL,
    packet_id BIGINT NOT NULL,
    PRIMARY KEY (from_id, to_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Scratch table of SessionFacade.getLastSessionsMapped.
CREATE TABLE IF NOT EXISTS session_cache (
    connected_at DATETIME(3) NULL,
    imei BIGINT NOT NULL,
    KEY session_cache_imei (imei, connected_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS instance_id (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    mac VARCHAR(50) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
