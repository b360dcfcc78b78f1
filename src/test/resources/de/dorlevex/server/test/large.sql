-- Source data of the engine tests' model "large" (src/test/resources/repository/large.config): 20 keys in 5 groups
-- for each dimension and 200 facts. The model's database URL runs this script (H2 INIT) on every new connection.
CREATE TABLE IF NOT EXISTS LARGEKEYS(ID VARCHAR(3) PRIMARY KEY, GRP VARCHAR(2)) AS
SELECT 'K' || LPAD(CAST(X AS VARCHAR), 2, '0'), 'G' || CAST((X - 1) / 4 + 1 AS VARCHAR) FROM SYSTEM_RANGE(1, 20);
CREATE TABLE IF NOT EXISTS LARGEFACTS(ID INT PRIMARY KEY, D000 VARCHAR(3), D001 VARCHAR(3), D002 VARCHAR(3), AMOUNT DOUBLE) AS
SELECT X, 'K' || LPAD(CAST(MOD(X * 3, 20) + 1 AS VARCHAR), 2, '0'), 'K' || LPAD(CAST(MOD(X * 7, 20) + 1 AS VARCHAR), 2, '0'),
'K' || LPAD(CAST(MOD(X * 11, 20) + 1 AS VARCHAR), 2, '0'), MOD(X * 13, 50) + 1 FROM SYSTEM_RANGE(1, 200);
