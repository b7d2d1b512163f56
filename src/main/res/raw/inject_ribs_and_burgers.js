// Script for the store page of the second head office; nothing is injected yet.
