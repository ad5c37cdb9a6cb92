-- Options file: <options><name>value</name>...</options>
-- Each element holding plain text becomes one option; Persist2XML.values() records it.
values: [value) text & [attribute) tag_name & [stag) stag
      & attribute^ = stag & stag^ = value^
->;
