-- 码表、序列表（MySQL / MariaDB）

-- 码表：每个父级编码下一行一个编码（QryEscapeAtomService、EscapeCodeUtils）
CREATE TABLE IF NOT EXISTS escape_code (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    parent_code VARCHAR(64)  NOT NULL,
    parent_desc VARCHAR(255),
    code        VARCHAR(64)  NOT NULL,
    code_title  VARCHAR(255),
    remark      VARCHAR(255),
    valid_flag  CHAR(1)      NOT NULL DEFAULT '1',
    PRIMARY KEY (id),
    UNIQUE KEY uk_escape_code (parent_code, code)
);

-- 序列表：sequence.OrderSequenceImpl，每个序列名一行
CREATE TABLE IF NOT EXISTS sequence (
    sequence_name VARCHAR(64) NOT NULL,
    current_value BIGINT      NOT NULL,
    increment     INT         NOT NULL DEFAULT 1,
    PRIMARY KEY (sequence_name)
);

-- 步长序列表：sequence.impl.OrderSequenceImpl，每个序列名一行
CREATE TABLE IF NOT EXISTS ohaotian_order_sequence (
    name          VARCHAR(64) NOT NULL,
    current_value BIGINT      NOT NULL,
    step          INT         NOT NULL DEFAULT 1,
    PRIMARY KEY (name)
);
