-- quamevex database schema (MariaDB).
-- Loaded by bin/start-db into a new database `quamevex`. The server runs with
-- lower_case_table_names=1, since the code spells some tables in mixed case.

SET sql_mode='NO_AUTO_VALUE_ON_ZERO';

-- ---------------------------------------------------------------------------
-- People and groups

CREATE TABLE eperson (
  eperson_id          INT AUTO_INCREMENT PRIMARY KEY,
  email               VARCHAR(64) UNIQUE,
  password            VARCHAR(128),
  firstname           VARCHAR(64),
  lastname            VARCHAR(64),
  netid               VARCHAR(64),
  can_log_in          INT DEFAULT 0,
  require_certificate INT DEFAULT 0,
  self_registered     INT DEFAULT 0,
  auth_method         VARCHAR(32),
  dept                VARCHAR(64),
  community_id        INT DEFAULT 0,
  language            VARCHAR(16),
  last_active         DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE epersongroup (
  eperson_group_id INT AUTO_INCREMENT PRIMARY KEY,
  name             VARCHAR(255) UNIQUE,
  description      VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE epersongroup2eperson (
  id               INT AUTO_INCREMENT PRIMARY KEY,
  eperson_group_id INT,
  eperson_id       INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE registrationdata (
  registrationdata_id INT AUTO_INCREMENT PRIMARY KEY,
  email               VARCHAR(64),
  token               VARCHAR(48),
  expires             DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- Handles, history

CREATE TABLE handle (
  handle_id        INT AUTO_INCREMENT PRIMARY KEY,
  handle           VARCHAR(255) UNIQUE,
  resource_type_id INT,
  resource_id      INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE history (
  history_id       INT AUTO_INCREMENT PRIMARY KEY,
  resource_type_id INT,
  resource_id      INT,
  action           INT,
  eperson_id       INT,
  history_date     DATETIME,
  extra            TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- Communities, collections, items

CREATE TABLE community (
  community_id       INT AUTO_INCREMENT PRIMARY KEY,
  name               VARCHAR(255),
  short_description  VARCHAR(255),
  introductory_text  TEXT,
  abbrv              VARCHAR(255),
  code               VARCHAR(255),
  item_cnt           INT DEFAULT 0,
  item_cnt_bundle    INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE collection (
  collection_id      INT AUTO_INCREMENT PRIMARY KEY,
  name               VARCHAR(255),
  short_description  VARCHAR(255),
  introductory_text  TEXT,
  code               VARCHAR(255),
  submitter          INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE item (
  item_id            INT AUTO_INCREMENT PRIMARY KEY,
  submitter_id       INT,
  in_archive         INT DEFAULT 0,
  withdrawn          INT DEFAULT 0,
  last_modified      DATETIME,
  owning_collection  INT,
  change_collection  INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE workspaceitem (
  workspace_item_id INT AUTO_INCREMENT PRIMARY KEY,
  item_id           INT,
  collection_id     INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE community2community (
  id             INT AUTO_INCREMENT PRIMARY KEY,
  parent_comm_id INT,
  child_comm_id  INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE community2collection (
  id            INT AUTO_INCREMENT PRIMARY KEY,
  community_id  INT,
  collection_id INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE collection2item (
  id            INT AUTO_INCREMENT PRIMARY KEY,
  collection_id INT,
  item_id       INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE community2item (
  id           INT AUTO_INCREMENT PRIMARY KEY,
  community_id INT,
  item_id      INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The code names the item-to-community mapping both ways.
CREATE VIEW communities2item AS
  SELECT id, community_id, item_id FROM community2item;

CREATE TABLE communityclass (
  id    INT AUTO_INCREMENT PRIMARY KEY,
  seq   INT DEFAULT 0,
  name  VARCHAR(255),
  abbrv VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE community2class (
  id           INT AUTO_INCREMENT PRIMARY KEY,
  community_id INT,
  class_id     INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE field (
  field_id    INT AUTO_INCREMENT PRIMARY KEY,
  name        VARCHAR(255),
  description VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE community2field (
  id           INT AUTO_INCREMENT PRIMARY KEY,
  community_id INT,
  field_id     INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- Metadata

CREATE TABLE metadataschemaregistry (
  metadata_schema_id INT AUTO_INCREMENT PRIMARY KEY,
  namespace          VARCHAR(255),
  short_id           VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE metadatafieldregistry (
  metadata_field_id  INT AUTO_INCREMENT PRIMARY KEY,
  metadata_schema_id INT,
  element            VARCHAR(64),
  qualifier          VARCHAR(64),
  scope_note         TEXT,
  name_zh            VARCHAR(255),
  name_en            VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE metadatavalue (
  metadata_value_id INT AUTO_INCREMENT PRIMARY KEY,
  item_id           INT,
  metadata_field_id INT,
  text_value        TEXT,
  text_lang         VARCHAR(24),
  place             INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- Files

CREATE TABLE bitstreamformatregistry (
  bitstream_format_id INT AUTO_INCREMENT PRIMARY KEY,
  mimetype            VARCHAR(64),
  short_description   VARCHAR(128),
  description         TEXT,
  internal            INT DEFAULT 0,
  icon                VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE bitstream (
  bitstream_id        INT AUTO_INCREMENT PRIMARY KEY,
  bitstream_format_id INT,
  name                VARCHAR(255),
  size_bytes          BIGINT,
  checksum            VARCHAR(64),
  checksum_algorithm  VARCHAR(32),
  internal_id         VARCHAR(255),
  description         TEXT,
  source              VARCHAR(255),
  sequence_id         INT,
  deleted             INT DEFAULT 0,
  publisher_id        INT,
  ext_link            VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE bundle (
  bundle_id            INT AUTO_INCREMENT PRIMARY KEY,
  name                 VARCHAR(32),
  primary_bitstream_id INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE item2bundle (
  id        INT AUTO_INCREMENT PRIMARY KEY,
  item_id   INT,
  bundle_id INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE bundle2bitstream (
  id           INT AUTO_INCREMENT PRIMARY KEY,
  bundle_id    INT,
  bitstream_id INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- Access policies

CREATE TABLE accesslimit (
  id            INT AUTO_INCREMENT PRIMARY KEY,
  name          VARCHAR(255),
  description   VARCHAR(255),
  iprange_start VARCHAR(64),
  iprange_end   VARCHAR(64)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE publisher (
  id             INT AUTO_INCREMENT PRIMARY KEY,
  accesslimit_id INT,
  name           VARCHAR(255),
  description    VARCHAR(255),
  start_date     DATE,
  end_date       DATE,
  rule           TEXT,
  rule_en        TEXT,
  rule_start     VARCHAR(32),
  rule_period    VARCHAR(32),
  ext_link       VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE resourcepolicy (
  policy_id        INT AUTO_INCREMENT PRIMARY KEY,
  resource_type_id INT,
  resource_id      INT,
  action_id        INT,
  eperson_id       INT,
  epersongroup_id  INT,
  start_date       DATE,
  end_date         DATE,
  source           CHAR(1),
  publisher_id     INT,
  accesslimit_id   INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- My items, name authority, e-mail certification

CREATE TABLE eperson2item (
  eperson_id        INT,
  item_id           INT,
  mark_date         DATETIME,
  public            INT DEFAULT 0,
  first_author      INT DEFAULT 0,
  withdraw          CHAR(1),
  change_collection INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE name_authority (
  id         INT AUTO_INCREMENT PRIMARY KEY,
  name       VARCHAR(255),
  lang       VARCHAR(16),
  eperson_id INT DEFAULT -1,
  name_id    INT,
  top        CHAR(1) DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE email_certify (
  email              VARCHAR(64),
  password           VARCHAR(128),
  main_author_items  TEXT,
  other_author_items TEXT,
  author_name        VARCHAR(255),
  eperson_id         INT DEFAULT 0,
  visited            BOOLEAN DEFAULT FALSE,
  confirmed          BOOLEAN DEFAULT FALSE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- Browse indexes

CREATE TABLE itemsbyauthor (
  id                  INT AUTO_INCREMENT PRIMARY KEY,
  item_id             INT,
  author              TEXT,
  sort_author         VARCHAR(255),
  authority_author    VARCHAR(255),
  authority_author_en VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE itemsbydate (
  id          INT AUTO_INCREMENT PRIMARY KEY,
  item_id     INT,
  date_issued VARCHAR(32),
  sort_date   VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE itemsbytype (
  id        INT AUTO_INCREMENT PRIMARY KEY,
  item_id   INT,
  type      VARCHAR(255),
  sort_type VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE itemsbytitle (
  id         INT AUTO_INCREMENT PRIMARY KEY,
  item_id    INT,
  title      TEXT,
  sort_title VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- Seed rows

INSERT INTO epersongroup (eperson_group_id, name, description) VALUES
  (0, 'Anonymous', 'Anonymous'),
  (1, 'Administrator', 'Administrator');

INSERT INTO metadataschemaregistry (metadata_schema_id, namespace, short_id) VALUES
  (1, 'http://dublincore.org/documents/dcmi-terms/', 'dc');

INSERT INTO metadatafieldregistry (metadata_field_id, metadata_schema_id, element, qualifier) VALUES
  (1, 1, 'contributor', 'author'),
  (2, 1, 'date', 'issued'),
  (3, 1, 'date', 'accessioned'),
  (4, 1, 'date', 'available'),
  (5, 1, 'title', NULL),
  (6, 1, 'type', NULL),
  (7, 1, 'identifier', 'uri'),
  (8, 1, 'description', 'abstract'),
  (9, 1, 'subject', NULL),
  (10, 1, 'publisher', NULL),
  (11, 1, 'relation', 'ispartof'),
  (12, 1, 'language', NULL),
  (13, 1, 'identifier', 'citation'),
  (14, 1, 'description', NULL),
  (15, 1, 'date', NULL);

INSERT INTO bitstreamformatregistry (bitstream_format_id, mimetype, short_description, description, internal) VALUES
  (1, 'application/octet-stream', 'Unknown', 'Unknown data format', 0),
  (2, 'application/pdf', 'Adobe PDF', 'Adobe Portable Document Format', 0),
  (3, 'text/plain', 'Text', 'Plain text', 0),
  (4, 'text/html', 'HTML', 'Hypertext Markup Language', 0),
  (5, 'image/jpeg', 'JPEG', 'Joint Photographic Experts Group image', 0),
  (6, 'image/png', 'PNG', 'Portable Network Graphics image', 0),
  (7, 'application/msword', 'Microsoft Word', 'Microsoft Word document', 0),
  (8, 'text/plain', 'License', 'Item-specific license agreed upon to submission', 1);
