-- Stand-in for the Sensor.db that the driving simulation writes (the simulation is not part of
-- this project): the two tables that the program reads, filled with made-up runs.
-- Six runs in three experiments (RUN_IDs contain ': 1', ': 2', ': 3'), 40 generations each.
DROP TABLE IF EXISTS SIMULATION_RESULTS;
DROP TABLE IF EXISTS FITNESS_LOGGING;
CREATE TABLE SIMULATION_RESULTS (RUN_ID TEXT);
CREATE TABLE FITNESS_LOGGING (RUN_ID TEXT, GENERATION INTEGER, AVERAGE_FITNESS REAL, CHAMP_FITNESS REAL, GLOBAL_CHAMP_FITNESS REAL, NEW_CHAMP_FOUND TEXT);

WITH RECURSIVE
	runs(r) AS (SELECT 1 UNION ALL SELECT r + 1 FROM runs WHERE r < 6),
	generations(g) AS (SELECT 1 UNION ALL SELECT g + 1 FROM generations WHERE g < 40),
	champs AS (SELECT 'Run ' || r || ' - Experiment: ' || ((r + 1) / 2) AS id, g,
		10 * ((r + 1) / 2) + g * (1 + 0.2 * r) + ((g * 7 + r * 3) % 5) * 3 AS champ
		FROM runs, generations),
	logged AS (SELECT id, g, champ,
		MAX(champ) OVER (PARTITION BY id ORDER BY g) AS global,
		COALESCE(MAX(champ) OVER (PARTITION BY id ORDER BY g ROWS BETWEEN UNBOUNDED PRECEDING AND 1 PRECEDING), -1) AS previous
		FROM champs)
INSERT INTO FITNESS_LOGGING
	SELECT id, g, champ * 0.6 - (g + length(id)) % 4, champ, global, CASE WHEN champ > previous THEN 'True' ELSE 'False' END
	FROM logged;

INSERT INTO SIMULATION_RESULTS SELECT DISTINCT RUN_ID FROM FITNESS_LOGGING;
