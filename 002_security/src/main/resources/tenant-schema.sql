-- The database of one tenant: its users and their groups.
create table user_login (
    user_login_id varchar(255) not null primary key,
    current_password varchar(255) not null
);

create table user_login_security_group (
    user_login_id varchar(255) not null,
    group_id varchar(255) not null,
    primary key (user_login_id, group_id)
);
