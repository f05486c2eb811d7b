-- Stand-in for the Controller.db that the driving simulation writes (the simulation is not part
-- of this project): the runs of Sensor.sql, with the three complexity columns added.
.read stubs/Sensor.sql
ALTER TABLE FITNESS_LOGGING ADD COLUMN CHAMP_COMPLEXITY REAL;
ALTER TABLE FITNESS_LOGGING ADD COLUMN AVERAGE_COMPLEXITY REAL;
ALTER TABLE FITNESS_LOGGING ADD COLUMN MAX_COMPLEXITY REAL;
UPDATE FITNESS_LOGGING SET
	CHAMP_COMPLEXITY = 10 + GENERATION / 2 + CAST(substr(RUN_ID, 5, 1) AS INTEGER),
	AVERAGE_COMPLEXITY = 8 + GENERATION / 3.0 + (GENERATION % 3) + CAST(substr(RUN_ID, 5, 1) AS INTEGER) / 2.0,
	MAX_COMPLEXITY = 14 + GENERATION / 2 + CAST(substr(RUN_ID, 5, 1) AS INTEGER) + (GENERATION % 4);
