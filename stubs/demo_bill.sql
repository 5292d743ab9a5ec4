-- Stand-in business data: the sample form demo_bill (header) and its entry rows (entryentity), in in-memory H2.
create table demo_bill (
  id bigint auto_increment primary key,
  billno varchar(50) not null unique,
  name varchar(100),
  amount decimal(18, 2),
  billdate date,
  org varchar(50),
  billstatus char(1) default 'A' not null,
  enable char(1) default '1' not null
);
create table demo_bill_entry (
  id bigint auto_increment primary key,
  fid bigint not null references demo_bill(id) on delete cascade,
  seq int not null,
  material varchar(50),
  qty int
);
insert into demo_bill (billno, name, amount, billdate, org, billstatus) values
  ('DB-001', 'Office chairs', 1200.00, '2026-01-05', 'HQ', 'C'),
  ('DB-002', 'Printer paper', 80.50, '2026-01-06', 'HQ', 'B'),
  ('DB-003', 'Laptops', 9800.00, '2026-02-10', 'BRANCH', 'A');
insert into demo_bill_entry (fid, seq, material, qty) values
  (1, 1, 'CHAIR-A', 10), (1, 2, 'CHAIR-B', 5), (2, 1, 'PAPER-A4', 40), (3, 1, 'LAPTOP-14', 4);
