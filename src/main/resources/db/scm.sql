-- 限价策略使用范围
create table if not exists t_msbd_pricecontrolsty_u (
    fdataid bigint not null,
    fuseorgid bigint
);
