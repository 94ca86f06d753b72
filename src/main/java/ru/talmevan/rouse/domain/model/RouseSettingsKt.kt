package ru.talmevan.rouse.domain.model
