-- Stand-in for the external GR database that the DB VDB out connector writes to; not part of the
-- product. start.sh loads it into the database `gr` on every start.
-- Columns as the ru.melnonor.dbcontroller / ru.melnonor.contact entities map them and as the
-- connector's JDBC statements use them. The connector writes only for objects that have a row in
-- obj (ID = the device's account code for VDB), e.g.: INSERT IGNORE INTO obj(ID) VALUES (1234);

CREATE TABLE IF NOT EXISTS obj (
    ID INT NOT NULL PRIMARY KEY,
    imei VARCHAR(50),
    INETPASSWORD VARCHAR(100),
    ID_SLD VARCHAR(50),
    POINT_DATE DATETIME,
    D_ONLINE DATETIME,
    S30 VARCHAR(255),
    LAT DOUBLE,
    LON DOUBLE,
    SPD DOUBLE,
    G1 INT, G2 INT, G3 INT, G4 INT, G5 INT,
    SH5 INT, SH6 INT,
    R1 INT, R2 INT,
    LOCAL_RID INT,
    REMOTE_RID INT
);

CREATE TABLE IF NOT EXISTS sgn (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    COMN VARCHAR(50),
    ID_MES INT,
    ID_OBJ INT,
    ID_POD INT,
    ID_PPL INT,
    ID_PR INT,
    ID_ZON INT,
    LINEN INT,
    PHONE VARCHAR(50),
    PRIM VARCHAR(500),
    RAZDEL INT,
    REAL_DATE DATETIME,
    RECEIVERN INT,
    RID INT,
    SDATE DATETIME,
    STR1 VARCHAR(500),
    STR2 VARCHAR(500),
    XUSER VARCHAR(50),
    ZONA INT,
    ID_SGN INT NOT NULL DEFAULT 0,
    id_calltype INT,
    id_atype INT,
    id_alarm02 INT,
    id_alarmres INT,
    uid VARCHAR(100),
    areset1 DATETIME,
    areset2 DATETIME,
    areset3 DATETIME,
    id_sended INT,
    comment1 VARCHAR(500),
    comment2 VARCHAR(500),
    comment3 VARCHAR(500),
    KEY sgn_obj (ID_OBJ)
);

CREATE TABLE IF NOT EXISTS records (
    ID BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ID_OBJ INT NOT NULL,
    REC_DATE DATETIME NOT NULL,
    RID INT,
    REC_TYPE INT,
    LAT DOUBLE,
    LON DOUBLE,
    SPD DOUBLE,
    POWER INT,
    D1 INT, D2 INT, D3 INT, D4 INT, D5 INT, D6 INT,
    AN1 INT, AN2 INT,
    CAR_POWER INT,
    KEY records_obj (ID_OBJ, REC_DATE)
);

CREATE TABLE IF NOT EXISTS record_parameters (
    record_id BIGINT NOT NULL,
    parameter_id INT NOT NULL,
    val_type SMALLINT NOT NULL,
    val BLOB NOT NULL,
    PRIMARY KEY (record_id, parameter_id)
);

CREATE TABLE IF NOT EXISTS can_records (
    ID BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ID_OBJ INT NOT NULL,
    REC_DATE DATETIME NOT NULL,
    RID INT,
    REC_TYPE INT,
    LAT DOUBLE,
    LON DOUBLE,
    SPD DOUBLE,
    POWER INT,
    D1 INT, D2 INT, D3 INT, D4 INT, D5 INT, D6 INT,
    VEHICLE_P BIGINT,
    FUEL_LEVEL BIGINT,
    FUEL_RATE BIGINT,
    E_SPEED BIGINT,
    E_HOURS BIGINT,
    VEHICLE_D BIGINT,
    AXLE_W BIGINT,
    E_TEMP BIGINT,
    ID_PRM1 BIGINT, VALUE_PRM1 BIGINT,
    ID_PRM2 BIGINT, VALUE_PRM2 BIGINT,
    ID_PRM3 BIGINT, VALUE_PRM3 BIGINT,
    ID_PRM4 BIGINT, VALUE_PRM4 BIGINT,
    ID_PRM5 BIGINT, VALUE_PRM5 DECIMAL(20,0),
    ID_PRM6 BIGINT, VALUE_PRM6 DECIMAL(20,0),
    AXLE_NUMBER BIGINT,
    FUEL_LITRES BIGINT,
    FUEL_SUMM BIGINT,
    PERIMETR BIGINT,
    TRANSMISSION BIGINT,
    ENGINE_REGIMS BIGINT,
    SERVICE_DISTANCE BIGINT,
    KEY can_records_obj (ID_OBJ, REC_DATE)
);

CREATE TABLE IF NOT EXISTS can_record_parameters (
    record_id BIGINT NOT NULL,
    parameter_id INT NOT NULL,
    val_type SMALLINT NOT NULL,
    val BLOB NOT NULL,
    PRIMARY KEY (record_id, parameter_id)
);
