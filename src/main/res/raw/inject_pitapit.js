// Script for the store page of the first head office; nothing is injected yet.
