-- An example club, as it stands in the database before its first upload: club 42, web id
-- "exampleclub", group 4200. Load it with the README's RunScript line.
INSERT INTO CRM_GROUP (grp_id, grp_name) VALUES (4200, 'Example Investment Club');
INSERT INTO OCA_CLUB (ocl_id, ocl_sos_group) VALUES (42, 4200);
INSERT INTO ICA_CLUB (ccb_id) VALUES (42);
INSERT INTO Club (ID, CanonicalName) VALUES (42, 'exampleclub');
