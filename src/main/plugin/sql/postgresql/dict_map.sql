CREATE TABLE dict_map (id varchar(255) PRIMARY KEY, dict varchar(255), type varchar(32), dbconn varchar(255), schema varchar(255), "table" varchar(255), field varchar(255));
