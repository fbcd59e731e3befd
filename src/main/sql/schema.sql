-- Schema of a builders diary file (.bb2), as SqlManager reads and writes it. Exchange files
-- (.bed) have the same tables; master data files (.mdd) from the desktop side hold meta, dcr,
-- company and locked_reports in the same form.
-- Stored forms: dates yyyy-MM-dd, times HH:mm:ss (00:00:10 = cleared time),
-- timestamps and the dates of the sub tables yyyy-MM-dd'T'HH:mm:ss. company_id and other *_id
-- columns are NULL when nothing is linked.
-- The assets are built from this file (see README): db_template.bb2 from all of it,
-- exchangedb.bed from the part above the template rows.

-- key/value pairs: fileversion ("0.1" or "0.2"), database (the diary the data belongs to),
-- creationDateTime
CREATE TABLE meta (
    key TEXT PRIMARY KEY,
    value TEXT
);

-- the diary header; its first row holds the diary title
CREATE TABLE dcr (
    id INTEGER PRIMARY KEY,
    name TEXT,
    createdate TEXT,
    headline_left TEXT DEFAULT ''
);

-- persons (category 1) and companies or trades (category 2)
CREATE TABLE company (
    id INTEGER PRIMARY KEY,
    category INTEGER,
    type TEXT DEFAULT '',
    firstname TEXT DEFAULT '',
    lastname TEXT DEFAULT '',
    company TEXT DEFAULT '',
    street TEXT DEFAULT '',
    plz TEXT DEFAULT '',
    city TEXT DEFAULT '',
    telephone TEXT DEFAULT '',
    telefax TEXT DEFAULT '',
    mobile TEXT DEFAULT '',
    email TEXT DEFAULT '',
    pos INTEGER DEFAULT 1
);

-- one builders entry (report); user_id, creation_date and exported_by_app mark the new file
-- version (creation_date is NULL for entries not created on a device)
CREATE TABLE entry (
    id INTEGER PRIMARY KEY,
    number TEXT NOT NULL DEFAULT '',
    locked INTEGER DEFAULT 0,
    inspection_date TEXT,
    inspection_time_from TEXT,
    inspection_time_to TEXT,
    env_time TEXT,
    env_weather1 TEXT,
    env_weather2 TEXT,
    env_weather3 TEXT,
    env_temperature REAL,
    env_humidity REAL,
    progress TEXT,
    progress_audio_id INTEGER,
    interventions TEXT,
    special_incidents TEXT,
    deficiencies TEXT,
    tests TEXT,
    notice TEXT,
    construction_material_sample TEXT,
    user_id TEXT DEFAULT '',
    creation_date TEXT,
    exported_by_app INTEGER DEFAULT 0
);

-- entries locked on the desktop side; a master data import locks the matching entries
CREATE TABLE locked_reports (
    id INTEGER PRIMARY KEY,
    user_id TEXT,
    creation_date TEXT
);

-- type 1 delay, 2 obstruction, 3 acceptance, 4 deficiency
CREATE TABLE entry_progress (
    id INTEGER PRIMARY KEY,
    entry_id INTEGER,
    company_id INTEGER,
    description TEXT,
    date TEXT,
    type INTEGER,
    roomname TEXT,
    roombook_number TEXT,
    pos INTEGER,
    image_cnt INTEGER DEFAULT 0
);

-- type 1 instruction, 2 extra order
CREATE TABLE entry_task (
    id INTEGER PRIMARY KEY,
    entry_id INTEGER,
    company_id INTEGER,
    description TEXT,
    type INTEGER,
    pos INTEGER
);

CREATE TABLE entry_concern (
    id INTEGER PRIMARY KEY,
    entry_id INTEGER,
    description TEXT,
    company_id INTEGER,
    pos INTEGER
);

CREATE TABLE entry_telephone_notice (
    id INTEGER PRIMARY KEY,
    entry_id INTEGER,
    description TEXT,
    company_id INTEGER,
    date TEXT,
    pos INTEGER
);

CREATE TABLE entry_attendee (
    id INTEGER PRIMARY KEY,
    entry_id INTEGER,
    company_id INTEGER,
    comment TEXT,
    pos INTEGER
);

-- company and comment are the day work; persons and man hours are summed from the time records
CREATE TABLE entry_workforce (
    id INTEGER PRIMARY KEY,
    entry_id INTEGER,
    company_id INTEGER,
    comment TEXT,
    pos INTEGER
);

CREATE TABLE entry_time_recording (
    id INTEGER PRIMARY KEY,
    entry_id INTEGER,
    workforce_id INTEGER,
    person_count INTEGER,
    person_type TEXT,
    time_from TEXT,
    time_to TEXT,
    breaks REAL,
    hours REAL,
    pos INTEGER
);

-- operating_time and down_time in minutes
CREATE TABLE entry_equipment (
    id INTEGER PRIMARY KEY,
    entry_id INTEGER,
    equipment TEXT,
    operating_zone TEXT,
    company_id INTEGER,
    entry_time TEXT,
    exit_time TEXT,
    operating_time INTEGER,
    down_time INTEGER,
    down_time_reasons TEXT,
    comment TEXT,
    pos INTEGER
);

CREATE TABLE entry_constructionmaterial (
    id INTEGER PRIMARY KEY,
    entry_id INTEGER,
    material TEXT,
    quantity REAL,
    unit TEXT,
    process TEXT,
    company_id INTEGER,
    temperature REAL,
    conditions TEXT,
    workflow TEXT,
    note TEXT,
    document TEXT,
    pos INTEGER
);

CREATE TABLE entry_constructionmeasure (
    id INTEGER PRIMARY KEY,
    entry_id INTEGER,
    description TEXT,
    time_from TEXT,
    time_to TEXT,
    company_id INTEGER,
    location TEXT,
    notices TEXT,
    pos INTEGER
);

-- plans
CREATE TABLE entry_scheduleddelivery (
    id INTEGER PRIMARY KEY,
    entry_id INTEGER,
    delivery_number TEXT,
    delivery_index TEXT,
    delivery_date TEXT,
    company_id INTEGER,
    comment TEXT,
    document TEXT,
    pos INTEGER
);

-- type 1 effort state, 2 deficiency, 3 obstruction, 4 construction measure, 5 material;
-- relation_id links a deficiency photo to its entry_progress row
CREATE TABLE entry_photo (
    id INTEGER PRIMARY KEY,
    entry_id INTEGER,
    pos INTEGER,
    type INTEGER,
    title TEXT,
    comment TEXT,
    company_id INTEGER,
    date TEXT,
    image_id INTEGER,
    relation_id INTEGER DEFAULT 0
);

-- JPEG picture and thumbnail of a photo
CREATE TABLE image (
    id INTEGER PRIMARY KEY,
    image BLOB,
    image_content_type TEXT,
    image_width INTEGER,
    image_height INTEGER,
    thumbnail BLOB,
    thumbnail_content_type TEXT,
    thumbnail_width INTEGER,
    thumbnail_height INTEGER
);

-- MP3 recording of the effort state, linked by entry.progress_audio_id
CREATE TABLE audio (
    id INTEGER PRIMARY KEY,
    recording BLOB,
    recording_date TEXT,
    recording_state INTEGER,
    recording_time TEXT
);

-- Template rows: the rows of a new diary (db_template.bb2). DeviceHelper.createBuildersDiary
-- fills in the title, the date and number of the first entry and the types of the companies.
INSERT INTO meta (key, value) VALUES ('fileversion', '0.2');
INSERT INTO dcr (id, name, createdate, headline_left) VALUES (1, '', '', '');
INSERT INTO entry (id, number, locked) VALUES (1, '001 (Draft)', 0);
-- owner, site management, architect
INSERT INTO company (id, category, pos) VALUES (1, 2, 1);
INSERT INTO company (id, category, pos) VALUES (2, 2, 1);
INSERT INTO company (id, category, pos) VALUES (3, 2, 1);
