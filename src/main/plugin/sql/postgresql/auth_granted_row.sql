CREATE TABLE auth_granted_row (group_id varchar(255), auth_id varchar(255), name varchar(255), type varchar(32));
