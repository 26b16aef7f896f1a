CREATE TABLE auth_config_row (id varchar(255), group_id varchar(255), dbconn varchar(255), schema varchar(255), tbname varchar(255), rows text, sql text);
